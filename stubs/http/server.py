#!/usr/bin/env python3
"""Stand-in for the web servers the app downloads from (its releases and their feed, GPU drivers,
profiles packages, cheat files): serves a folder over loopback.
    python3 stubs/http/server.py ROOT [PORT]

A request path is a path under ROOT. What a release site would compute is computed from the folder,
for any prefix P (only when no file of that name exists):
  P/releases/latest                 redirects to P/releases/tag/<newest tag>, the tags being the
                                    folders of P/releases/download/
  P/releases/tag/<tag>              a page, when that tag's folder exists
  P/releases/expanded_assets/<tag>  a page linking each file of that tag's folder
  P/releases.atom                   the feed of the tags, newest first, each with its notes
                                    (P/releases/notes/<tag>.html, when there is one)
  <folder>?structure=flat           {"files": [{"name": "/<path>"}, ...]}: the folder's files
Everything else is the file itself, or 404.

Listens on 127.0.0.1 (PORT 0 or none: a free port) and prints the port as its first line. When its
standard input is a pipe, it stops once that closes, so it does not outlive the process that
started it.
"""
import html
import json
import os
import re
import stat
import sys
import threading
import urllib.parse
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer


def tag_order(tag):
    """Version order: 1.2.10 after 1.2.9, and a release after its own pre-releases (-alpha1, -rc2)."""
    m = re.match(r"v?([\d.]+)(?:-([A-Za-z]+)\.?(\d*))?", tag)
    if not m:
        return ((), 0, "", 0, tag)
    core = tuple(int(n) for n in m.group(1).split(".") if n)
    return (core, 0 if m.group(2) else 1, (m.group(2) or "").lower(), int(m.group(3) or 0), tag)


class Handler(SimpleHTTPRequestHandler):
    def log_message(self, format, *args):
        pass

    def do_GET(self):
        self.answer(body=True)

    def do_HEAD(self):
        self.answer(body=False)

    def answer(self, body):
        url = urllib.parse.urlsplit(self.path)
        path = urllib.parse.unquote(url.path)
        local = self.translate_path(url.path)
        if os.path.isfile(local):
            return super().do_GET() if body else super().do_HEAD()
        if os.path.isdir(local) and "structure=flat" in url.query:
            return self.send(200, "application/json", json.dumps({"files": flat(local)}), body)
        m = re.fullmatch(r"(.*)/releases(?:/(latest|tag|expanded_assets)(?:/([^/]+))?|\.atom)", path)
        if m:
            prefix, kind, tag = m.groups()
            tags = self.tags(prefix)
            if kind == "latest" and tag is None and tags:
                self.send_response(302)
                self.send_header("Location", f"{self.origin()}{prefix}/releases/tag/{tags[0]}")
                self.send_header("Content-Length", "0")
                return self.end_headers()
            if kind == "tag" and tag in tags:
                return self.send(200, "text/html", f"<html><body><h1>{html.escape(tag)}</h1></body></html>", body)
            if kind == "expanded_assets" and tag in tags:
                folder = self.translate_path(f"{prefix}/releases/download/{tag}")
                links = "".join(
                    f'<li><a href="{prefix}/releases/download/{tag}/{urllib.parse.quote(n)}">{html.escape(n)}</a></li>'
                    for n in sorted(os.listdir(folder)))
                return self.send(200, "text/html", f"<html><body><ul>{links}</ul></body></html>", body)
            if kind is None and tags:
                return self.send(200, "application/atom+xml", self.feed(prefix, tags), body)
        self.send_error(404)

    def origin(self):
        return "http://" + (self.headers.get("Host") or "%s:%d" % self.server.server_address[:2])

    def tags(self, prefix):
        """The tag folders of prefix/releases/download/, newest first."""
        folder = self.translate_path(f"{prefix}/releases/download/")
        names = [n for n in os.listdir(folder) if os.path.isdir(os.path.join(folder, n))] if os.path.isdir(folder) else []
        return sorted(names, key=tag_order, reverse=True)

    def feed(self, prefix, tags):
        entries = []
        for tag in tags:
            notes_file = self.translate_path(f"{prefix}/releases/notes/{tag}.html")
            notes = open(notes_file, encoding="utf-8").read() if os.path.isfile(notes_file) else ""
            link = f"{self.origin()}{prefix}/releases/tag/{tag}"
            entries.append(
                f"<entry><id>{html.escape(link)}</id><title>{html.escape(tag)}</title>"
                f'<link rel="alternate" type="text/html" href="{html.escape(link)}"/>'
                f'<content type="html">{html.escape(notes)}</content></entry>')
        return ('<?xml version="1.0" encoding="UTF-8"?>\n<feed xmlns="http://www.w3.org/2005/Atom">'
                f"<title>Releases</title>{''.join(entries)}</feed>\n")

    def send(self, code, kind, text, body):
        data = text.encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", kind + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if body:
            self.wfile.write(data)


def flat(folder):
    out = []
    for dirpath, dirs, files in os.walk(folder, followlinks=True):
        dirs.sort()
        for name in sorted(files):
            out.append({"name": "/" + os.path.relpath(os.path.join(dirpath, name), folder).replace(os.sep, "/")})
    return out


def main(root, port):
    handler = lambda *a, **k: Handler(*a, directory=root, **k)
    server = ThreadingHTTPServer(("127.0.0.1", port), handler)
    print(server.server_port, flush=True)

    def watch_stdin():
        while sys.stdin.buffer.read(4096):
            pass
        server.shutdown()

    if stat.S_ISFIFO(os.fstat(0).st_mode):
        threading.Thread(target=watch_stdin, daemon=True).start()
    server.serve_forever()


if __name__ == "__main__":
    if len(sys.argv) not in (2, 3):
        sys.exit("usage: server.py ROOT [PORT]")
    main(os.path.abspath(sys.argv[1]), int(sys.argv[2]) if len(sys.argv) == 3 else 0)
