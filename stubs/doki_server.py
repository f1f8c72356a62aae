"""Stand-in for the ДОКИ app's own server (ApiClient.ORIGIN + /api/v1), for loopback runs and tests.

Accounts, sessions and payments live in memory; the cloud documents are the files of one folder.
Payments are a billing stand-in: they stay unpaid, so the entitlement never gives paid access.
Each request and each usage event is printed, one line each.

    python3 stubs/doki_server.py --port 8787 --docs DIR [--access-ttl SECONDS] [--refresh-delay SECONDS]
"""
import argparse
import datetime
import hashlib
import json
import os
import secrets
import threading
import time
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
DELETE_CONFIRMATION = "УДАЛИТЬ"
PLAN = {"code": "annual", "priceRub": 333, "durationDays": 365, "currency": "RUB",
        "autoRenew": False, "paymentMethodSaved": False}

lock = threading.Lock()
users = {}      # email -> {"id", "email", "salt", "hash", "createdAt"}
access = {}     # access token -> (email, time issued)
refresh = {}    # refresh token -> email
payments = {}   # email -> [payment]
by_key = {}     # (email, idempotency key) -> payment
options = None


class ApiError(Exception):
    def __init__(self, status, code, message):
        super().__init__(message)
        self.status, self.code, self.message = status, code, message


def iso(seconds=None):
    moment = datetime.datetime.fromtimestamp(time.time() if seconds is None else seconds, datetime.timezone.utc)
    return moment.isoformat(timespec="milliseconds").replace("+00:00", "Z")


def password_hash(password, salt):
    return hashlib.pbkdf2_hmac("sha256", password.encode(), salt, 20000).hex()


def password_matches(account, body):
    return password_hash(str(body.get("password", "")), account["salt"]) == account["hash"]


def session(email):
    token, renewal = secrets.token_urlsafe(24), secrets.token_urlsafe(32)
    access[token] = (email, time.time())
    refresh[renewal] = email
    return {"accessToken": token, "refreshToken": renewal,
            "accessExpiresAt": iso(time.time() + options.access_ttl),
            "user": {"id": users[email]["id"], "email": email}}


def documents():
    """The folder's .docx and .pdf files, each with its real sha256."""
    found = {}
    for name in sorted(os.listdir(options.docs)):
        path = os.path.join(options.docs, name)
        kind = DOCX if name.endswith(".docx") else "application/pdf" if name.endswith(".pdf") else None
        if kind is None or not os.path.isfile(path):
            continue
        with open(path, "rb") as file:
            content = file.read()
        modified = os.path.getmtime(path)
        doc_id = hashlib.sha256(name.encode()).hexdigest()[:24]
        found[doc_id] = ({"id": doc_id, "title": os.path.splitext(name)[0], "revision": int(modified * 1000),
                          "sha256": hashlib.sha256(content).hexdigest(), "contentType": kind,
                          "clientModifiedAt": iso(modified), "serverUpdatedAt": iso(modified), "deleted": False}, content)
    return found


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.handle_api("GET")

    def do_POST(self):
        self.handle_api("POST")

    def do_DELETE(self):
        self.handle_api("DELETE")

    def log_message(self, format, *args):
        pass

    def handle_api(self, method):
        path = self.path.split("?")[0]
        length = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(length) if length else b""
        try:
            if not path.startswith("/api/v1/"):
                raise ApiError(404, "NOT_FOUND", "Нет такого адреса")
            try:
                body = json.loads(raw) if raw else {}
            except ValueError:
                raise ApiError(400, "BAD_REQUEST", "Тело запроса не JSON")
            if path == "/api/v1/auth/refresh":
                time.sleep(options.refresh_delay)
            with lock:
                status, answer, kind = self.route(method, path[len("/api/v1/"):].strip("/").split("/"), body)
        except ApiError as error:
            status, kind = error.status, "application/json"
            answer = {"error": {"code": error.code, "message": error.message}}
        data = answer if isinstance(answer, bytes) else json.dumps(answer, ensure_ascii=False).encode()
        key = self.headers.get("X-Idempotency-Key")
        print(f"{method} {path} {status}" + (f" key={key}" if key else ""), flush=True)
        self.send_response(status)
        self.send_header("Content-Type", kind if isinstance(answer, bytes) else "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def bearer(self):
        header = self.headers.get("Authorization") or ""
        return header[7:] if header.startswith("Bearer ") else ""

    def user(self):
        """The account of a Bearer access token that has not gone stale."""
        token = self.bearer()
        email, issued = access.get(token, (None, 0))
        if email is None or email not in users:
            raise ApiError(401, "UNAUTHORIZED", "Войдите в аккаунт")
        if time.time() - issued > options.access_ttl:
            del access[token]
            raise ApiError(401, "TOKEN_EXPIRED", "Сессия устарела")
        return email

    def route(self, method, parts, body):
        route = (method, "/".join(parts))
        if route == ("POST", "auth/register"):
            email, password = str(body.get("email", "")).strip().lower(), str(body.get("password", ""))
            if "@" not in email or len(password) < 8:
                raise ApiError(400, "VALIDATION_ERROR", "Нужны email и пароль не короче 8 символов")
            if body.get("privacyAccepted") is not True:
                raise ApiError(400, "PRIVACY_REQUIRED", "Нужно согласие с политикой конфиденциальности")
            if email in users:
                raise ApiError(409, "EMAIL_TAKEN", "Этот email уже зарегистрирован")
            salt = secrets.token_bytes(16)
            users[email] = {"id": str(uuid.uuid4()), "email": email, "salt": salt,
                            "hash": password_hash(password, salt), "createdAt": iso()}
            return 201, session(email), None
        if route == ("POST", "auth/login"):
            email = str(body.get("email", "")).strip().lower()
            account = users.get(email)
            if account is None or not password_matches(account, body):
                raise ApiError(401, "INVALID_CREDENTIALS", "Неверный email или пароль")
            return 200, session(email), None
        if route == ("POST", "auth/refresh"):
            email = refresh.pop(str(body.get("refreshToken", "")), None)
            if email is None or email not in users:
                raise ApiError(401, "INVALID_REFRESH_TOKEN", "Войдите в аккаунт заново")
            return 200, session(email), None
        if route == ("POST", "auth/logout"):
            refresh.pop(str(body.get("refreshToken", "")), None)
            access.pop(self.bearer(), None)
            return 200, {}, None
        if route == ("POST", "auth/password-reset/request"):
            email = str(body.get("email", "")).strip().lower()
            if email in users:
                print(f"PASSWORD RESET {email} token={secrets.token_urlsafe(16)}", flush=True)
            return 202, {"status": "accepted"}, None
        email = self.user()
        if route == ("GET", "account"):
            return 200, {"id": users[email]["id"], "email": email, "serverTime": iso(), "entitlement": {
                "status": "expired", "trialEndsAt": "", "subscriptionValidUntil": "", "priceRubYear": PLAN["priceRub"],
                "subscriptionDays": PLAN["durationDays"], "autoRenew": False, "manualRenewalOnly": True,
                "accessAllowed": False}}, None
        if route == ("DELETE", "account"):
            if not password_matches(users[email], body):
                raise ApiError(403, "INVALID_PASSWORD", "Неверный пароль")
            if body.get("confirmation") != DELETE_CONFIRMATION:
                raise ApiError(400, "CONFIRMATION_REQUIRED", f"Для удаления введите {DELETE_CONFIRMATION}")
            del users[email]
            payments.pop(email, None)
            for token in [token for token, (owner, _) in access.items() if owner == email]:
                del access[token]
            for token in [token for token, owner in refresh.items() if owner == email]:
                del refresh[token]
            return 200, {"deleted": True}, None
        if route == ("GET", "payments"):
            return 200, {"enabled": True, "testMode": True, "plan": PLAN, "payments": payments.get(email, [])}, None
        if route == ("POST", "payments"):
            key = self.headers.get("X-Idempotency-Key")
            if not key:
                raise ApiError(400, "IDEMPOTENCY_KEY_REQUIRED", "Нужен заголовок X-Idempotency-Key")
            payment = by_key.get((email, key))
            if payment is None:
                payment = {"id": str(uuid.uuid4()), "status": "pending", "providerStatus": "pending",
                           "planCode": PLAN["code"], "amountRub": PLAN["priceRub"], "currency": "RUB", "test": True,
                           "autoRenew": False, "paymentMethodSaved": False, "createdAt": iso(), "accessEndsAt": "",
                           "errorCode": ""}
                by_key[(email, key)] = payment
                payments.setdefault(email, []).append(payment)
            return 200, {"confirmationUrl": f"http://{self.headers.get('Host')}/pay/{payment['id']}", "payment": payment}, None
        if method == "GET" and len(parts) == 2 and parts[0] == "payments":
            for payment in payments.get(email, []):
                if payment["id"] == parts[1]:
                    return 200, {"payment": payment}, None
            raise ApiError(404, "PAYMENT_NOT_FOUND", "Платёж не найден")
        if route == ("GET", "documents"):
            return 200, {"documents": [meta for meta, _ in documents().values()]}, None
        if method == "GET" and len(parts) == 3 and parts[0] == "documents" and parts[2] == "content":
            found = documents().get(parts[1])
            if found is None:
                raise ApiError(404, "DOCUMENT_NOT_FOUND", "Документ не найден")
            return 200, found[1], found[0]["contentType"]
        if route == ("POST", "events"):
            print(f"EVENT {email} type={body.get('type')} platform={body.get('platform')} placement={body.get('placement')}",
                  flush=True)
            return 202, {"accepted": True}, None
        raise ApiError(404, "NOT_FOUND", "Нет такого адреса")


def main():
    global options
    parser = argparse.ArgumentParser(description="Stand-in for the ДОКИ server")
    parser.add_argument("--port", type=int, default=8787)
    parser.add_argument("--docs", default=".", help="folder whose .docx and .pdf files are the cloud documents")
    parser.add_argument("--access-ttl", type=float, default=900, help="seconds an access token stays fresh")
    parser.add_argument("--refresh-delay", type=float, default=0, help="seconds a refresh takes before it is answered")
    options = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", options.port), Handler)
    print(f"listening on http://127.0.0.1:{options.port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
