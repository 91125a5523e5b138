#!/usr/bin/env python3
"""Stand-in for the two outside services XiaoMoto talks to, neither of which can be had here.

1. The app's own server (SettingsStore.communityBaseUrl): sign-in, terms, community points and
   submissions, and the app release with its package.  The sign-in part is a plain stand-in: the
   one-time code is "sent" by printing it (and kept in DIR/codes.json), passwords are PBKDF2
   hashes in DIR/accounts.json, sessions are bearer tokens in DIR/sessions.json.
2. The Amap Web service (SettingsStore's Amap address): /v3/place/text and /v3/geocode/geo,
   searching the small place file data/places.json beside this script.

    python3 stubs/server.py --port PORT --data DIR [--amap-key KEY]

Binds 127.0.0.1 (port 0 picks a free one) and prints "listening on PORT" when ready.  State lives
in DIR as JSON files; seed data comes from stubs/data/.  Files in DIR an operator or a test may
write:
    terms.json    {"version": "2.1", "markdown": "..."}  the current terms (seeded from data/terms.md)
    release.json  {"versionCode": 35, "versionName": "1.1", "notes": "...", "force": false,
                   "file": "xiaomoto-35.apk", "sha256": optional override}  the release offered;
                   "file" names a package in DIR.  Without release.json there is no update.
Operator route (what the server's reviewers do): POST /debug/review {"id", "status"} with status
"accepted", "rejected" or "removed" (removed also takes seed point ids).
"""
import argparse
import hashlib
import hmac
import json
import os
import re
import secrets
import threading
import time
import traceback
import uuid
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

SEED = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
CODE_TTL = 600
EMAIL = re.compile(r"^[^@\s]+@[^@\s]+\.[^@\s]+$")
LOCK = threading.Lock()


def now_iso():
    return datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def read_seed(name):
    with open(os.path.join(SEED, name), encoding="utf-8") as f:
        return f.read()


class Store:
    """JSON files in the data folder; callers hold LOCK around read-modify-write."""

    def __init__(self, folder):
        self.folder = folder
        os.makedirs(os.path.join(folder, "photos"), exist_ok=True)
        if not os.path.exists(self.path("terms.json")):
            self.save("terms.json", {"version": "2.0", "markdown": read_seed("terms.md")})

    def path(self, name):
        return os.path.join(self.folder, name)

    def load(self, name, default):
        try:
            with open(self.path(name), encoding="utf-8") as f:
                return json.load(f)
        except FileNotFoundError:
            return default

    def save(self, name, value):
        tmp = self.path(name + ".tmp")
        with open(tmp, "w", encoding="utf-8") as f:
            json.dump(value, f, ensure_ascii=False, indent=1)
        os.replace(tmp, self.path(name))


def hash_password(password, salt=None):
    salt = salt or secrets.token_hex(16)
    digest = hashlib.pbkdf2_hmac("sha256", password.encode("utf-8"), bytes.fromhex(salt), 50_000)
    return f"pbkdf2${salt}${digest.hex()}"


def password_matches(stored, password):
    if not stored:
        return False
    _, salt, _ = stored.split("$")
    return hmac.compare_digest(stored, hash_password(password, salt))


def password_problem(password):
    if not isinstance(password, str) or len(password) < 8:
        return "密码至少 8 位"
    if len(password.encode("utf-8")) > 72:
        return "密码太长了"
    if password.strip() != password:
        return "密码前后不能有空格"
    return None


class HttpError(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code = code


# ---------------------------------------------------------------- Amap Web service

def norm(text):
    return re.sub(r"\s+", "", str(text or "")).upper()


def short_region(name):
    return re.sub(r"(特别行政区|自治区|自治州|地区|省|市|盟|区|县)$", "", name)


def place_text(place):
    return norm("".join(place.get(k, "") for k in ("pname", "cityname", "adname", "name", "address", "type")))


def token_matches(place, token):
    """A keyword piece matches the place's text, also with the place's own regions glued in front
    ("福州青口收费站") or its road glued to its name ("沈海高速青口收费站")."""
    hay = place_text(place)
    if token in hay:
        return True
    rest = token
    for key in ("pname", "cityname", "adname"):
        region = norm(place.get(key))
        for form in (region, short_region(region)):
            if len(form) >= 2 and rest.startswith(form):
                rest = rest[len(form):]
                break
    if rest == "" or rest in hay:
        return True
    name = norm(place.get("name"))
    return len(name) >= 2 and name in rest and rest.replace(name, "", 1) in hay


def keywords_match(place, keywords):
    # "|" separates alternatives, spaces separate pieces that all have to match.
    for alternative in str(keywords).split("|"):
        pieces = [norm(p) for p in alternative.split() if p.strip()]
        if pieces and all(token_matches(place, p) for p in pieces):
            return True
    return False


def in_city(place, city):
    wanted = norm(city)
    key = short_region(wanted)
    if len(key) < 2:
        return False
    return any(key in norm(place.get(k)) for k in ("pname", "cityname", "adname"))


def amap_error(info, infocode):
    return {"status": "0", "info": info, "infocode": infocode}


def place_search(places, query):
    keywords = query.get("keywords", "")
    if not keywords.strip():
        return amap_error("INVALID_PARAMS", "20000")
    hits = [p for p in places if keywords_match(p, keywords)]
    city = query.get("city", "").strip()
    if city:
        if query.get("citylimit", "false").lower() == "true":
            hits = [p for p in hits if in_city(p, city)]
        else:
            hits = [p for p in hits if in_city(p, city)] + [p for p in hits if not in_city(p, city)]
    try:
        offset = max(1, min(25, int(query.get("offset", "20"))))
        page = max(1, int(query.get("page", "1")))
    except ValueError:
        return amap_error("INVALID_PARAMS", "20000")
    rows = hits[(page - 1) * offset:page * offset]
    pois = [{k: p.get(k, "") for k in ("id", "name", "address", "pname", "cityname", "adname",
                                       "typecode", "type", "location")} for p in rows]
    return {"status": "1", "info": "OK", "infocode": "10000", "count": str(len(hits)),
            "suggestion": {"keywords": [], "cities": []}, "pois": pois}


def geocode(places, query):
    address = query.get("address", "")
    if not address.strip():
        return amap_error("INVALID_PARAMS", "20000")
    hits = [p for p in places if keywords_match(p, address.replace("|", " "))]
    city = query.get("city", "").strip()
    if city:
        hits = [p for p in hits if in_city(p, city)]
    rows = []
    for p in hits:
        city_name = p["cityname"] if p["cityname"] != p["pname"] else ""
        rows.append({
            "formatted_address": p["pname"] + city_name + p["adname"] + p["name"],
            "country": "中国", "province": p["pname"], "city": p["cityname"], "district": p["adname"],
            "street": [], "number": [], "location": p["location"], "level": p.get("level", "兴趣点"),
        })
    return {"status": "1", "info": "OK", "infocode": "10000", "count": str(len(rows)), "geocodes": rows}


# ---------------------------------------------------------------- the app's server

class Api:
    def __init__(self, store, amap_key):
        self.store = store
        self.amap_key = amap_key
        with open(os.path.join(SEED, "places.json"), encoding="utf-8") as f:
            self.places = json.load(f)

    # -- sign-in

    def me_json(self, email, account):
        terms = self.store.load("terms.json", {})
        current = terms.get("version", "")
        accepted = account.get("terms", "")
        return {"email": email, "termsVersion": accepted, "termsCurrent": current,
                "termsAccepted": accepted == current, "hasPassword": bool(account.get("password"))}

    def session_email(self, token, required):
        """The signed-in email; a missing token is allowed where required is False, an unknown
        one never is."""
        if token is None:
            if required:
                raise HttpError(401, "请先登录")
            return None
        email = self.store.load("sessions.json", {}).get(token)
        if email is None or email not in self.store.load("accounts.json", {}):
            raise HttpError(401, "登录已失效，请重新登录")
        return email

    def request_code(self, body):
        email = str(body.get("email", "")).strip().lower()
        if not EMAIL.match(email):
            raise HttpError(400, "邮箱格式不对")
        code = f"{secrets.randbelow(1_000_000):06d}"
        codes = self.store.load("codes.json", {})
        codes[email] = {"code": code, "expires": time.time() + CODE_TTL}
        self.store.save("codes.json", codes)
        print(f"code for {email}: {code}", flush=True)
        account = self.store.load("accounts.json", {}).get(email, {})
        return 200, {"sent": True, "hasPassword": bool(account.get("password"))}

    def login(self, body):
        email = str(body.get("email", "")).strip().lower()
        accounts = self.store.load("accounts.json", {})
        if "code" in body:
            codes = self.store.load("codes.json", {})
            held = codes.get(email)
            if not held or held["expires"] < time.time() or not hmac.compare_digest(held["code"], str(body["code"]).strip()):
                raise HttpError(403, "验证码不对或已过期")
            del codes[email]
            self.store.save("codes.json", codes)
            # A code proves the mailbox: a new email becomes an account here.
            accounts.setdefault(email, {"password": None, "terms": "", "created": now_iso()})
            self.store.save("accounts.json", accounts)
        elif "password" in body:
            if email not in accounts or not password_matches(accounts[email].get("password"), str(body["password"])):
                raise HttpError(403, "邮箱或密码不对")
        else:
            raise HttpError(400, "缺少验证码或密码")
        token = secrets.token_urlsafe(24)
        sessions = self.store.load("sessions.json", {})
        sessions[token] = email
        self.store.save("sessions.json", sessions)
        return 200, dict(self.me_json(email, accounts[email]), token=token)

    def me(self, email):
        return 200, self.me_json(email, self.store.load("accounts.json", {})[email])

    def terms(self):
        terms = self.store.load("terms.json", {})
        return 200, {"version": terms.get("version", ""), "markdown": terms.get("markdown", "")}

    def accept_terms(self, email, body):
        current = self.store.load("terms.json", {}).get("version", "")
        if str(body.get("version", "")) != current:
            raise HttpError(409, "协议已更新，请重新阅读")
        accounts = self.store.load("accounts.json", {})
        accounts[email]["terms"] = current
        self.store.save("accounts.json", accounts)
        return 200, self.me_json(email, accounts[email])

    def set_password(self, email, body):
        password = body.get("password")
        problem = password_problem(password)
        if problem:
            raise HttpError(400, problem)
        accounts = self.store.load("accounts.json", {})
        accounts[email]["password"] = hash_password(password)
        self.store.save("accounts.json", accounts)
        return 200, {"ok": True}

    def logout(self, token):
        sessions = self.store.load("sessions.json", {})
        sessions.pop(token, None)
        self.store.save("sessions.json", sessions)
        return 200, {"ok": True}

    def delete_account(self, email):
        accounts = self.store.load("accounts.json", {})
        accounts.pop(email, None)
        self.store.save("accounts.json", accounts)
        sessions = {t: e for t, e in self.store.load("sessions.json", {}).items() if e != email}
        self.store.save("sessions.json", sessions)
        return 200, {"ok": True}

    # -- community

    def community_points(self):
        seed = json.loads(read_seed("community.json"))
        removed = list(seed.get("removed_ids", [])) + self.store.load("removed.json", [])
        points = list(seed.get("points", []))
        for sub in self.store.load("submissions.json", []):
            if sub["status"] == "accepted":
                points.append(dict(sub["point"], id=sub["id"], source="community", is_community=True,
                                   community_source_count=1, updated_at=sub["reviewed_at"]))
        points = [p for p in points if p.get("id") not in removed]
        return 200, {"points": points, "removed_ids": removed, "server_time": now_iso()}

    def submit(self, email, parts):
        try:
            point = json.loads(parts.get("point", b"").decode("utf-8"))
            lat, lon = float(point["latitude"]), float(point["longitude"])
        except (ValueError, KeyError, TypeError, UnicodeDecodeError):
            raise HttpError(400, "点位数据不完整")
        if not isinstance(point, dict) or not (-90 <= lat <= 90 and -180 <= lon <= 180) or not str(point.get("name", "")).strip():
            raise HttpError(400, "点位数据不完整")
        photo = parts.get("photo")
        if photo is not None and not photo.startswith(b"\xff\xd8"):
            raise HttpError(400, "照片不是 JPEG")
        sub_id = "s-" + uuid.uuid4().hex[:12]
        if photo is not None:
            with open(self.store.path(os.path.join("photos", sub_id + ".jpg")), "wb") as f:
                f.write(photo)
        subs = self.store.load("submissions.json", [])
        subs.append({"id": sub_id, "device_id": parts.get("device_id", b"").decode("utf-8", "replace"),
                     "email": email, "point": point, "photo": photo is not None, "status": "pending",
                     "received_at": now_iso()})
        self.store.save("submissions.json", subs)
        return 200, {"status": "pending", "id": sub_id}

    def review(self, body):
        target, status = str(body.get("id", "")), body.get("status")
        if status not in ("accepted", "rejected", "removed"):
            raise HttpError(400, "status must be accepted, rejected or removed")
        subs = self.store.load("submissions.json", [])
        sub = next((s for s in subs if s["id"] == target), None)
        if status == "removed":
            removed = self.store.load("removed.json", [])
            if target not in removed:
                removed.append(target)
            self.store.save("removed.json", removed)
        elif sub is None:
            raise HttpError(404, "no such submission")
        if sub is not None:
            sub["status"] = status
            sub["reviewed_at"] = now_iso()
            self.store.save("submissions.json", subs)
        return 200, {"id": target, "status": status}

    # -- app update

    def latest(self, query, base):
        release = self.store.load("release.json", None)
        if query.get("platform") != "android" or not release:
            raise HttpError(404, "没有可用的新版本")
        name = os.path.basename(release["file"])
        path = self.store.path(name)
        with open(path, "rb") as f:
            digest = hashlib.sha256(f.read()).hexdigest()
        return 200, {"versionCode": release["versionCode"], "versionName": release.get("versionName", ""),
                     "notes": release.get("notes", ""), "force": bool(release.get("force", False)),
                     "url": f"{base}/v1/app/package/{name}", "size": os.path.getsize(path),
                     "sha256": release.get("sha256") or digest}


def multipart(body, content_type):
    match = re.search(r'boundary="?([^";]+)"?', content_type or "")
    if not match:
        raise HttpError(400, "需要 multipart/form-data")
    parts = {}
    for chunk in body.split(b"--" + match.group(1).encode())[1:]:
        if chunk.startswith(b"--"):
            break
        head, _, data = chunk.partition(b"\r\n\r\n")
        name = re.search(rb'name="([^"]*)"', head)
        if name:
            parts[name.group(1).decode()] = data[:-2] if data.endswith(b"\r\n") else data
    return parts


class Handler(BaseHTTPRequestHandler):
    api = None

    def log_message(self, fmt, *args):
        pass

    def do_GET(self):
        self.handle_call("GET")

    def do_POST(self):
        self.handle_call("POST")

    def do_DELETE(self):
        self.handle_call("DELETE")

    def token(self):
        auth = self.headers.get("Authorization", "")
        return auth[7:].strip() if auth.startswith("Bearer ") and auth[7:].strip() else None

    def handle_call(self, method):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        try:
            if method == "GET" and url.path.startswith("/v1/app/package/"):
                with LOCK:
                    self.api.session_email(self.token(), False)
                return self.package(os.path.basename(url.path))
            with LOCK:
                code, reply = self.route(method, url.path, query, raw)
        except HttpError as e:
            code, reply = e.code, {"error": str(e)}
        except Exception:
            traceback.print_exc()
            code, reply = 500, {"error": "服务器内部错误"}
        self.send_json(code, reply)

    def body(self, raw):
        try:
            value = json.loads(raw.decode("utf-8") or "{}")
        except (ValueError, UnicodeDecodeError):
            raise HttpError(400, "请求格式不对")
        if not isinstance(value, dict):
            raise HttpError(400, "请求格式不对")
        return value

    def route(self, method, path, query, raw):
        api = self.api
        if path in ("/v3/place/text", "/v3/geocode/geo") and method == "GET":
            if not query.get("key") or query["key"] != api.amap_key:
                return 200, amap_error("INVALID_USER_KEY", "10001")
            return 200, (place_search if path == "/v3/place/text" else geocode)(api.places, query)
        token = self.token()
        if (method, path) == ("POST", "/v1/auth/code"):
            return api.request_code(self.body(raw))
        if (method, path) == ("POST", "/v1/auth/login"):
            return api.login(self.body(raw))
        if (method, path) == ("GET", "/v1/terms"):
            return api.terms()
        if (method, path) == ("GET", "/v1/me"):
            return api.me(api.session_email(token, True))
        if (method, path) == ("DELETE", "/v1/me"):
            return api.delete_account(api.session_email(token, True))
        if (method, path) == ("POST", "/v1/auth/logout"):
            api.session_email(token, True)
            return api.logout(token)
        if (method, path) == ("POST", "/v1/me/terms"):
            return api.accept_terms(api.session_email(token, True), self.body(raw))
        if (method, path) == ("POST", "/v1/me/password"):
            return api.set_password(api.session_email(token, True), self.body(raw))
        if (method, path) == ("GET", "/v1/community/points"):
            api.session_email(token, False)
            return api.community_points()
        if (method, path) == ("POST", "/v1/community/submissions"):
            email = api.session_email(token, False)
            return api.submit(email, multipart(raw, self.headers.get("Content-Type")))
        if (method, path) == ("GET", "/v1/app/latest"):
            api.session_email(token, False)
            return api.latest(query, f"http://{self.headers.get('Host', '127.0.0.1')}")
        if (method, path) == ("POST", "/debug/review"):
            return api.review(self.body(raw))
        raise HttpError(404, "没有这个接口")

    def package(self, name):
        path = self.api.store.path(name)
        if not name.endswith(".apk") or not os.path.isfile(path):
            return self.send_json(404, {"error": "没有这个安装包"})
        with open(path, "rb") as f:
            data = f.read()
        self.send_response(200)
        self.send_header("Content-Type", "application/vnd.android.package-archive")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_json(self, code, value):
        data = json.dumps(value, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    parser = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    parser.add_argument("--port", type=int, required=True)
    parser.add_argument("--data", required=True, help="folder for the server's state")
    parser.add_argument("--amap-key", default="xiaomoto-local-key", help="the one Amap Web key accepted")
    args = parser.parse_args()
    os.makedirs(args.data, exist_ok=True)
    Handler.api = Api(Store(args.data), args.amap_key)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print(f"listening on {server.server_address[1]}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
