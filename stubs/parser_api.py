# Stand-in for the JSON play-URL parser (/parser.php?url=...): turns an episode token into a media URL.
import cms_api


def handle(query, headers, body):
    url = query.get("url", "").strip()
    if url and url in cms_api.episode_urls(cms_api.load()):
        return 200, {"code": 200, "data": {"url": "https://sync.example/media/%s.wav" % url[len("drarovio-"):]}}
    return 404, {"code": 404, "msg": "未找到播放地址"}
