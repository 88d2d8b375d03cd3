# Stand-in for the sync.example HTTPS host: one server that routes to the AppleCMS, portal,
# user, parser and media stand-ins. Run from the project root after stubs/start.sh made the cert.
import json, os, ssl, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, HERE)
import cms_api, media, parser_api, portal_api, user_api

JSON_ROUTES = {
    "/api.php/provide/vod": cms_api.handle,
    "/api.php/provide/vod/": cms_api.handle,
    "/parser.php": parser_api.handle,
    "/admin-api.php": portal_api.handle,
    "/user-api.php": user_api.handle,
}


class Handler(BaseHTTPRequestHandler):
    def route(self):
        parts = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(parts.query, keep_blank_values=True).items()}
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length) if length > 0 else b""
        if parts.path.startswith("/media/"):
            return media.handle(parts.path[len("/media/"):], self.headers.get("Range"))
        handler = JSON_ROUTES.get(parts.path)
        status, obj = handler(query, self.headers, body) if handler else (404, {"code": 0, "message": "未找到"})
        data = json.dumps(obj, ensure_ascii=False).encode()
        return status, {"Content-Type": "application/json; charset=utf-8"}, data

    def do_GET(self):
        status, headers, data = self.route()
        try:
            self.send_response(status)
            for k, v in headers.items():
                self.send_header(k, v)
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)
        except OSError:  # includes SSL errors: the player closed the stream early (seek)
            self.close_connection = True

    do_POST = do_GET


if __name__ == "__main__":
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(HERE, "run", "cert.pem"), os.path.join(HERE, "run", "key.pem"))
    httpd = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    # Handshake happens in the request thread, so a slow client cannot stall accept().
    httpd.socket = ctx.wrap_socket(httpd.socket, server_side=True, do_handshake_on_connect=False)
    print("serving https://sync.example on 127.0.0.1:443", flush=True)
    httpd.serve_forever()
