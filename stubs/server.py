#!/usr/bin/env python3
"""Stand-in for the app's outside servers (the maker's menu, update and collector server and the
licence server), for runs and tests on this machine only.

- GET  files under stubs/www/: menu/menu.json (menu_url + menu_file_name + .json; the drawer rows
  DynamicMenuService downloads) with its icons menu/icons/*.png, update.json (versionCode, appUrl:
  UpdateService's update check) and the package appUrl names, app/*.apk (MainActivity's download).
- GET  the licence server's check_license.php, save_license.php, query_activation.php and
  keyword_query.php: every licence request is refused, in the answer shape the app parses.
- POST anything (report.php, log2.php, fblogin.php, save_purchase.php, install_ref.php): the form
  is recorded, one JSON line per request, in the file given by --log.

The app's URLs name the host collector.example; runs map it to 127.0.0.1 with
-Djdk.net.hosts.file=stubs/hosts. Start: python3 stubs/server.py [--port 80] [--log FILE]
"""
import argparse
import json
import os
import urllib.parse
from http.server import HTTPServer, BaseHTTPRequestHandler

WWW = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'www')
REFUSALS = {
    '/check_license.php': {'success': False, 'data': {'error': 'The licence key is not valid'}},
    '/save_license.php': {'resultCode': -1, 'resultDescription': 'The licence key is not valid'},
    '/query_activation.php': {'resultCode': -1, 'resultDescription': 'The licence key is not valid'},
    '/keyword_query.php': {'resultCode': -1, 'resultDescription': 'The licence key is not valid', 'serialKey': []},
}


class Handler(BaseHTTPRequestHandler):
    log_file = None

    def reply(self, code, body, kind='application/json'):
        data = body if isinstance(body, bytes) else body.encode('utf-8')
        self.send_response(code)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urllib.parse.urlparse(self.path)
        if url.path in REFUSALS:
            return self.reply(200, json.dumps(REFUSALS[url.path]))
        path = os.path.normpath(os.path.join(WWW, url.path.lstrip('/')))
        if not path.startswith(WWW) or not os.path.isfile(path):
            return self.reply(404, json.dumps({'error': 'not found'}))
        kind = {'.png': 'image/png', '.apk': 'application/vnd.android.package-archive'}.get(
            os.path.splitext(path)[1], 'application/json')
        with open(path, 'rb') as f:
            self.reply(200, f.read(), kind)

    def do_POST(self):
        length = int(self.headers.get('Content-Length') or 0)
        body = self.rfile.read(length).decode('utf-8', 'replace')
        form = {k: v[0] for k, v in urllib.parse.parse_qs(body, keep_blank_values=True).items()}
        with open(self.log_file, 'a', encoding='utf-8') as f:
            f.write(json.dumps({'path': urllib.parse.urlparse(self.path).path, 'form': form}) + '\n')
        self.reply(200, 'OK', 'text/plain')


def main():
    parser = argparse.ArgumentParser()
    parser.add_argument('--port', type=int, default=80)
    parser.add_argument('--log', default='target/stub-server-received.log')
    args = parser.parse_args()
    os.makedirs(os.path.dirname(os.path.abspath(args.log)), exist_ok=True)
    Handler.log_file = args.log
    HTTPServer(('127.0.0.1', args.port), Handler).serve_forever()


if __name__ == '__main__':
    main()
