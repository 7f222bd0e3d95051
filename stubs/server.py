#!/usr/bin/env python3
"""Stand-in servers for this project's tests and local runs (not the real services).

One HTTPS listener on 127.0.0.1 (port 443 unless STUB_PORT says otherwise) answers for every host
that the app names; the JVM is pointed here by settings alone (stubs/hosts as jdk.net.hosts.file,
and a trust store holding this server's certificate, made by stubs/certs.sh). Requests go by path:
- control.py: the control server (device registration and activation, remote UI config, messages,
  sports, metadata, reports, maintenance, cloud sync) and its operator endpoints under /_operator/.
- source.py: an IPTV provider (Xtream player_api.php, an M3U playlist) with its media and images,
  and the speed-test downloads.
Usage: python3 stubs/server.py [--cert C --key K]   (defaults: target/stubs/cert.pem, key.pem)
"""
import argparse, json, os, ssl, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
sys.modules.setdefault("server", sys.modules[__name__])
import control, source  # noqa: E402


class Request:
    """What a handler sees: method, host, path, query and form values (first value of each), raw body."""

    def __init__(self, handler, method):
        parts = urlsplit(handler.path)
        self.method = method
        self.host = (handler.headers.get("Host") or "").split(":")[0].lower()
        self.path = parts.path
        self.query = {k: v[0] for k, v in parse_qs(parts.query, keep_blank_values=True).items()}
        self.headers = handler.headers
        length = int(handler.headers.get("Content-Length") or 0)
        self.body = handler.rfile.read(length) if length else b""
        self.form = {}
        self.json = None
        ctype = (handler.headers.get("Content-Type") or "").lower()
        if "application/x-www-form-urlencoded" in ctype:
            self.form = {k: v[0] for k, v in parse_qs(self.body.decode("utf-8"), keep_blank_values=True).items()}
        elif "json" in ctype and self.body:
            try:
                self.json = json.loads(self.body.decode("utf-8"))
            except ValueError:
                self.json = None

    def param(self, name, default=""):
        """A value from the form, the JSON body or the query, in that order."""
        if name in self.form:
            return self.form[name]
        if isinstance(self.json, dict) and name in self.json:
            return self.json[name]
        return self.query.get(name, default)


class Response:
    def __init__(self, status=200, body=b"", content_type="application/json; charset=utf-8", headers=None):
        self.status, self.body, self.content_type = status, body, content_type
        self.headers = headers or {}

    @staticmethod
    def json(obj, status=200):
        return Response(status, json.dumps(obj).encode("utf-8"))


HANDLERS = [control.handle, source.handle]
LOCK = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        if os.environ.get("STUB_LOG"):
            sys.stderr.write("stub: " + fmt % args + "\n")

    def _serve(self, method):
        req = Request(self, method)
        resp = None
        for handle in HANDLERS:
            with LOCK:
                resp = handle(req)
            if resp is not None:
                break
        if resp is None:
            resp = Response.json({"ok": False, "error": "not found"}, 404)
        self.send_response(resp.status)
        self.send_header("Content-Type", resp.content_type)
        for k, v in resp.headers.items():
            self.send_header(k, v)
        self.send_header("Content-Length", str(len(resp.body)))
        self.end_headers()
        if method != "HEAD":
            try:
                self.wfile.write(resp.body)
            except (BrokenPipeError, ConnectionResetError):
                pass

    def do_GET(self):
        self._serve("GET")

    def do_HEAD(self):
        self._serve("HEAD")

    def do_POST(self):
        self._serve("POST")


def main():
    root = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
    ap = argparse.ArgumentParser()
    ap.add_argument("--cert", default=os.path.join(root, "target/stubs/cert.pem"))
    ap.add_argument("--key", default=os.path.join(root, "target/stubs/key.pem"))
    ap.add_argument("--port", type=int, default=int(os.environ.get("STUB_PORT", "443")))
    args = ap.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(args.cert, args.key)
    server.socket = ctx.wrap_socket(server.socket, server_side=True)
    print(f"stub server on 127.0.0.1:{args.port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
