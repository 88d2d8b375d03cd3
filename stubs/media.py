# Stand-in for the media host (/media/<title>-<source>-<episode>.wav): a 150 s WAV with Range support.
import io, math, wave
import cms_api

_wav = None


def wav_bytes():
    global _wav
    if _wav is None:  # 8000 Hz, 8-bit mono, a soft 440 Hz tone; built once and shared by all keys
        buf = io.BytesIO()
        with wave.open(buf, "wb") as w:
            w.setnchannels(1)
            w.setsampwidth(1)
            w.setframerate(8000)
            w.writeframes(bytes(128 + int(12 * math.sin(2 * math.pi * 440 * i / 8000)) for i in range(8000 * 150)))
        _wav = buf.getvalue()
    return _wav


def handle(name, range_header):
    """Returns (status, headers, body)."""
    if not name.endswith(".wav") or "drarovio-" + name[:-4] not in cms_api.episode_urls(cms_api.load()):
        return 404, {"Content-Type": "text/plain; charset=utf-8"}, "未找到媒体文件".encode()
    data = wav_bytes()
    size = len(data)
    headers = {"Content-Type": "audio/wav", "Accept-Ranges": "bytes"}
    if not range_header:
        return 200, headers, data
    try:
        unit, spec = range_header.split("=", 1)
        first, last = spec.split(",")[0].strip().split("-")
        if unit.strip() != "bytes":
            raise ValueError
        if first == "":  # suffix range: the last N bytes
            start, end = max(size - int(last), 0), size - 1
        else:
            start, end = int(first), min(int(last), size - 1) if last else size - 1
        if start > end or start >= size:
            raise ValueError
    except ValueError:
        headers["Content-Range"] = "bytes */%d" % size
        return 416, headers, b""
    headers["Content-Range"] = "bytes %d-%d/%d" % (start, end, size)
    return 206, headers, data[start:end + 1]
