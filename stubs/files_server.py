#!/usr/bin/env python3
"""Stand-in for the Carbonio Files server (not the real one), for trying the upload on this machine.
usage: files_server.py PORT DIR
POST /upload, as stubs/com/zextras/carbonio/files/FilesClient.java sends it (Cookie: the token;
Folder-Id; File-Name, URL-encoded; the file as body), stores the file as DIR/<folder id>/<file name>
and answers {"nodeId": "<a new id>"}; 401 without a token, 400 without a folder or a name."""
import http.server, json, os, sys, urllib.parse, uuid

port, store = int(sys.argv[1]), sys.argv[2]

class Upload(http.server.BaseHTTPRequestHandler):
    def do_POST(self):
        folder = os.path.basename(self.headers.get("Folder-Id", ""))
        name = os.path.basename(urllib.parse.unquote_plus(self.headers.get("File-Name", "")))
        if self.path != "/upload":
            return self.send_error(404)
        if not self.headers.get("Cookie"):
            return self.send_error(401)
        if not folder or not name:
            return self.send_error(400)
        os.makedirs(os.path.join(store, folder), exist_ok=True)
        with open(os.path.join(store, folder, name), "wb") as f:
            f.write(self.rfile.read(int(self.headers["Content-Length"])))
        body = json.dumps({"nodeId": str(uuid.uuid4())}).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

http.server.ThreadingHTTPServer(("127.0.0.1", port), Upload).serve_forever()
