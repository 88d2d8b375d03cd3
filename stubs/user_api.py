# Stand-in for the user API (/user-api.php?action=...): accounts, device tokens and cloud sync, kept in memory.
import hashlib, json, os, secrets, threading, time

TTL = 30 * 86400
lock = threading.Lock()
users = {}      # username -> {id, username, display_name, salt, hash}
tokens = {}     # token -> {id, user, device_id, device_name, created, used, expires, revoked}
favorites = {}  # user id -> {vod_id: {updated_at (ms), is_deleted, payload}}
progress = {}   # user id -> {progress_key: {updated_at (ms), is_deleted, payload}}


class Fail(Exception):
    def __init__(self, status, message):
        self.status, self.message = status, message


def stamp(seconds):
    return time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(seconds))


def digest(password, salt):
    return hashlib.pbkdf2_hmac("sha256", str(password).encode(), salt, 50_000)


def public(u):
    return {"id": u["id"], "username": u["username"], "display_name": u["display_name"], "role": "user", "is_vip": 0}


def active(u):
    return [r for r in tokens.values() if r["user"] is u and not r["revoked"] and r["expires"] > time.time()]


def issue(u, body):
    device_id = str(body.get("device_id", "")).strip()
    for r in active(u):  # one token per device: a new login replaces that device's old token
        if device_id and r["device_id"] == device_id:
            r["revoked"] = True
    now, token = time.time(), secrets.token_hex(32)
    tokens[token] = {"id": len(tokens) + 1, "user": u, "device_id": device_id, "device_name": str(body.get("device_name", "")),
                     "created": now, "used": now, "expires": now + TTL, "revoked": False}
    return {"token": token, "expires_in": TTL, "user": public(u)}


def register(body, s):
    name, password = str(body.get("username", "")).strip(), str(body.get("password", ""))
    if not name:
        raise Fail(400, "请输入用户名")
    if len(password) < 6:
        raise Fail(400, "密码至少 6 位")
    if name in users:
        raise Fail(409, "用户名已存在")
    salt = os.urandom(16)
    users[name] = {"id": len(users) + 1, "username": name, "display_name": str(body.get("display_name") or "").strip() or name,
                   "salt": salt, "hash": digest(password, salt)}
    return issue(users[name], body)


def login(body, s):
    u = users.get(str(body.get("username", "")).strip())
    if not u or not secrets.compare_digest(digest(body.get("password", ""), u["salt"]), u["hash"]):
        raise Fail(401, "用户名或密码错误")
    return issue(u, body)


def me(body, s):
    return {"user": public(s["user"])}


def profile_update(body, s):
    name = str(body.get("display_name", "")).strip()
    if not name:
        raise Fail(400, "昵称不能为空")
    s["user"]["display_name"] = name[:32]
    return {"user": public(s["user"])}


def password_change(body, s):
    u, new = s["user"], str(body.get("new_password", ""))
    if not secrets.compare_digest(digest(body.get("current_password", ""), u["salt"]), u["hash"]):
        raise Fail(403, "当前密码错误")
    if len(new) < 6:
        raise Fail(400, "新密码至少 6 位")
    u["salt"] = os.urandom(16)
    u["hash"] = digest(new, u["salt"])
    for r in active(u):
        r["revoked"] = r is not s
    return {}


def logout(body, s):
    s["revoked"] = True
    return {}


def devices(body, s):
    return {"devices": [{"token_id": r["id"], "device_id": r["device_id"], "device_name": r["device_name"],
                         "created_at": stamp(r["created"]), "last_used_at": stamp(r["used"]),
                         "expires_at": stamp(r["expires"]), "is_current": r is s} for r in active(s["user"])]}


def device_revoke(body, s):
    for r in active(s["user"]):
        if str(r["id"]) == str(body.get("token_id")):
            r["revoked"] = True
            return {}
    raise Fail(404, "设备不存在")


def devices_revoke_others(body, s):
    others = [r for r in active(s["user"]) if r is not s]
    for r in others:
        r["revoked"] = True
    return {"revoked": len(others)}


def merge(store, rows, key):
    """Newer updated_at (epoch ms) wins per key; returns how many rows were taken."""
    taken = 0
    for row in rows:
        if not isinstance(row, dict):
            continue
        k, ts = str(row.get(key, "")).strip(), row.get("updated_at")
        if not k or isinstance(ts, bool) or not isinstance(ts, (int, float)):
            continue
        if k not in store or ts > store[k]["updated_at"]:
            payload = row.get("payload") if isinstance(row.get("payload"), dict) else {}
            store[k] = {"updated_at": int(ts), "is_deleted": bool(row.get("is_deleted")), "payload": payload}
            taken += 1
    return taken


def sync_push(body, s):
    uid = s["user"]["id"]
    if not all(isinstance(body.get(k, []), list) for k in ("favorites", "progress")):
        raise Fail(400, "同步数据格式错误")
    return {"favorites": merge(favorites.setdefault(uid, {}), body.get("favorites", []), "vod_id"),
            "progress": merge(progress.setdefault(uid, {}), body.get("progress", []), "progress_key"),
            "server_time": stamp(time.time())}


def sync_pull(body, s):
    uid = s["user"]["id"]

    def rows(store, key):
        return [{key: k, "updated_at": stamp(r["updated_at"] / 1000), "updated_at_ts": r["updated_at"] // 1000,
                 "is_deleted": int(r["is_deleted"]), "payload": r["payload"]} for k, r in store.get(uid, {}).items()]
    prog = rows(progress, "progress_key")
    for r in prog:
        del r["is_deleted"]
    return {"favorites": rows(favorites, "vod_id"), "progress": prog, "server_time": stamp(time.time())}


ACTIONS = {f.__name__: f for f in (register, login, me, profile_update, password_change, logout, devices,
                                   device_revoke, devices_revoke_others, sync_push, sync_pull)}


def session(headers):
    scheme, _, token = (headers.get("Authorization") or "").strip().partition(" ")
    token = token.strip() if scheme.lower() == "bearer" else ""
    if not token:
        raise Fail(401, "请先登录")
    s = tokens.get(token)
    if not s or s["revoked"] or s["expires"] <= time.time():
        raise Fail(401, "登录已失效，请重新登录")
    s["used"] = time.time()
    return s


def handle(query, headers, body):
    action = query.get("action", "")
    try:
        with lock:
            if action not in ACTIONS:
                raise Fail(400, "未知操作")
            s = None if action in ("register", "login") else session(headers)
            try:
                data = json.loads(body or b"{}")
            except ValueError:
                data = None
            if not isinstance(data, dict):
                raise Fail(400, "请求数据格式错误")
            return 200, {"code": 1, "data": ACTIONS[action](data, s)}
    except Fail as e:
        return e.status, {"code": 0, "message": e.message}
