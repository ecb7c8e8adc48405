#!/usr/bin/env python3
"""Stand-in for Manage, the outside registry of services, which is not available here.

Serves the calls of the program's Manage client (access.manage.RemoteManage) from the JSON file
manage-data.json beside it (or the file named as first argument), read anew on each request, so
edits to it show at once:
  GET /change-requests/{type}/{id}  the open change requests of that entity ("changeRequests")
  GET /entities/{type}/{id}         the entity with its "data"
The file maps entity type to Manage identifier to {"data": {...}, "changeRequests": [...]}.
An unknown entity answers 404. Listens on port 8081, or the port named as second argument.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path

DATA = Path(sys.argv[1]) if len(sys.argv) > 1 else Path(__file__).with_name("manage-data.json")
PORT = int(sys.argv[2]) if len(sys.argv) > 2 else 8081


class Handler(BaseHTTPRequestHandler):

    def do_GET(self):
        parts = self.path.split("?")[0].strip("/").split("/")
        entity = None
        if len(parts) == 3 and parts[0] in ("change-requests", "entities"):
            entity = json.loads(DATA.read_text()).get(parts[1], {}).get(parts[2])
        if entity is None:
            return self.answer(404, {"error": "Not found"})
        if parts[0] == "change-requests":
            return self.answer(200, entity.get("changeRequests", []))
        return self.answer(200, {"id": parts[2], "type": parts[1], "data": entity.get("data", {})})

    def answer(self, status, body):
        payload = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
