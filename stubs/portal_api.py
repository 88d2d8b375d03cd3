# Stand-in for the portal/admin API (/admin-api.php?action=bootstrap), read from data/portal.json per request.
import json, os
import cms_api

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "portal.json")


def handle(query, headers, body):
    if query.get("action") != "bootstrap":
        return 400, {"code": 0, "message": "未知操作"}
    with open(DATA, encoding="utf-8") as f:
        data = json.load(f)
    titles = {t["id"]: t for t in cms_api.load()["titles"]}
    # Recommendations store only vod_id + label; name and poster come from the title data.
    data["recommendations"] = [dict(r, vod_name=titles[r["vod_id"]]["name"], vod_pic=titles[r["vod_id"]].get("pic", ""))
                               for r in data["recommendations"] if r["vod_id"] in titles]
    return 200, {"code": 1, "data": data}
