# Stand-in for the AppleCMS provide API (/api.php/provide/vod/), backed by data/titles.json.
import json, math, os

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "titles.json")


def load():
    with open(DATA, encoding="utf-8") as f:
        return json.load(f)


def episodes(data, t):
    """[(source name, [(episode name, token url)])]; episode numbers start at 1."""
    out = []
    for s, count in enumerate(t["eps"]):
        names = ["正片"] if count == 1 else ["第%d集" % n for n in range(1, count + 1)]
        out.append((data["sources"][s], [(name, "drarovio-%d-%d-%d" % (t["id"], s, n)) for n, name in enumerate(names, 1)]))
    return out


def episode_urls(data):
    return {url for t in data["titles"] for _, eps in episodes(data, t) for _, url in eps}


def item(data, t, full):
    types = {c["type_id"]: c["type_name"] for c in data["class"]}
    o = {"vod_id": t["id"], "vod_name": t["name"], "vod_pic": t.get("pic", ""), "vod_year": t["year"],
         "type_id": t["type"], "type_name": types.get(t["type"], ""), "vod_remarks": t["remarks"], "vod_score": t["score"]}
    if full:
        srcs = episodes(data, t)
        o["vod_content"] = t["content"]
        o["vod_play_from"] = "$$$".join(name for name, _ in srcs)
        o["vod_play_url"] = "$$$".join("#".join(n + "$" + u for n, u in eps) for _, eps in srcs)
    return o


def number(value, default):
    try:
        return int(value)
    except (TypeError, ValueError):
        return default


def handle(query, headers, body):
    data = load()
    full = query.get("ac") in ("detail", "videolist")
    rows = data["titles"]
    if query.get("ids"):
        ids = {number(i, -1) for i in query["ids"].split(",")}
        rows = [t for t in rows if t["id"] in ids]
    if query.get("t"):
        rows = [t for t in rows if t["type"] == number(query["t"], -1)]
    if query.get("wd"):
        rows = [t for t in rows if query["wd"].strip().lower() in t["name"].lower()]
    if query.get("level"):
        rows = [t for t in rows if t.get("level", 0) == number(query["level"], -1)]
    size = min(max(number(query.get("pagesize"), 20), 1), 100)
    page = max(number(query.get("pg"), 1), 1)
    chunk = rows[(page - 1) * size: page * size]
    return 200, {"code": 1, "msg": "数据列表", "page": page, "pagecount": math.ceil(len(rows) / size),
                 "limit": str(size), "total": len(rows), "list": [item(data, t, full) for t in chunk],
                 "class": data["class"]}
