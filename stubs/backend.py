#!/usr/bin/env python3
"""Stand-in for the player backend (the server that commands the screens), for local runs only.

It is not the real backend: a small HTTP server on 127.0.0.1 that keeps its state in memory and
answers the player's calls (api/player/...) plus plain operator calls for curl:

  GET  /operator/pairings                      pending pairing codes
  POST /operator/pairings/<code>/approve       approve a code (creates the device)
  POST /operator/pairings/<code>/cancel        cancel a code
  GET  /operator/devices                       paired devices with their last heartbeat
  POST /operator/devices/<id>/revoke           revoke a device
  POST /operator/settings                      JSON body with any of defaultImageDurationSeconds,
                                               muteAudio, powerScheduleEnabled, powerOnMinutes,
                                               powerOffMinutes, powerDays, powerTimeZoneId
  POST /operator/queue/call?priority=true      call the next ticket (normal without the flag)

The manifest is built from the content folder: image and video files are media items (ordered by
name, with their real SHA-256 and size), news-<topic>.json / weather-<city>.json / lottery.json
are live apps whose data are those files, and each sub-folder is a folder item whose children are
its files, played in the mode written in its file "mode" (0 sequential, 1 shuffle,
2 one per round). An optional file items.json maps a file or folder name (a child's name too) to
fields merged into that item: startsAt, endsAt (ISO-8601 UTC) and durationSeconds. Any change in
the folder raises the manifest version.

usage: python3 stubs/backend.py [--port 8787] [--content stubs/content]
"""
import argparse, hashlib, json, os, secrets, string, threading
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

IMAGE_EXTS = {'.png', '.jpg', '.jpeg', '.webp', '.gif', '.bmp'}
VIDEO_EXTS = {'.mp4', '.webm', '.mkv', '.mov', '.m4v'}
PAIRING_TTL = timedelta(minutes=10)
ITEM_FIELDS = ('startsAt', 'endsAt', 'durationSeconds')


def utc_now():
    return datetime.now(timezone.utc)


def iso(moment):
    return moment.strftime('%Y-%m-%dT%H:%M:%SZ')


class State:
    def __init__(self, content):
        self.lock = threading.Lock()
        self.content = content
        self.sessions = {}   # code -> {status, expiresAt, machineId, deviceId}
        self.devices = {}    # deviceId -> {token, revoked, machineId, lastHeartbeat}
        self.settings = {'defaultImageDurationSeconds': 10, 'muteAudio': False,
                         'powerScheduleEnabled': False, 'powerOnMinutes': None,
                         'powerOffMinutes': None, 'powerDays': 0b1111111,
                         'powerTimeZoneId': 'America/Sao_Paulo'}
        self.version, self.fingerprint = 0, None
        self.media = {}      # mediaId -> path
        self.queue = {'roomLabel': 'Recepção', 'nextNormal': 1, 'nextPriority': 1,
                      'current': None, 'recent': []}

    # --- pairing -----------------------------------------------------------------------------
    def create_session(self, body):
        code = ''.join(secrets.choice(string.ascii_uppercase + string.digits) for _ in range(6))
        expires = utc_now() + PAIRING_TTL
        self.sessions[code] = {'status': 0, 'expiresAt': expires, 'machineId': body.get('machineId'),
                               'playerVersion': body.get('playerVersion'), 'deviceId': None}
        return {'pairingCode': code, 'expiresAt': iso(expires)}

    def session_status(self, code):
        session = self.sessions.get(code)
        if session is None:
            return None
        if session['status'] == 0 and utc_now() >= session['expiresAt']:
            session['status'] = 2
        answer = {'status': session['status']}
        if session['status'] == 1:
            device = self.devices[session['deviceId']]
            answer.update(deviceId=session['deviceId'], deviceToken=device['token'], tenantId='local')
        return answer

    def approve(self, code):
        session = self.sessions.get(code)
        if session is None or self.session_status(code)['status'] != 0:
            return None
        device_id = 'dev-' + secrets.token_hex(4)
        self.devices[device_id] = {'token': secrets.token_hex(16), 'revoked': False,
                                   'machineId': session['machineId'], 'lastHeartbeat': None}
        session.update(status=1, deviceId=device_id)
        return {'deviceId': device_id}

    def device(self, headers):
        device = self.devices.get(headers.get('X-Device-Id', ''))
        if device is None or device['token'] != headers.get('X-Device-Token'):
            return None
        return device

    # --- content -----------------------------------------------------------------------------
    def manifest(self, base_url):
        self.extra = self.app_data('items.json') or {}
        entries = sorted(os.listdir(self.content))
        items = [item for i, name in enumerate(entries)
                 if (item := self.item(os.path.join(self.content, name), i, base_url))]
        fingerprint = json.dumps(items, sort_keys=True)
        if fingerprint != self.fingerprint:
            self.version, self.fingerprint = self.version + 1, fingerprint
        return items

    def item(self, path, order, base_url):
        name = os.path.basename(path)
        stem, ext = os.path.splitext(name)
        media_id = hashlib.sha1(os.path.relpath(path, self.content).encode()).hexdigest()[:12]
        base = {'mediaId': media_id, 'fileName': name, 'sortOrder': order,
                **{k: v for k, v in self.extra.get(name, {}).items() if k in ITEM_FIELDS}}
        if os.path.isdir(path):
            children = [c for i, n in enumerate(sorted(os.listdir(path)))
                        if (c := self.item(os.path.join(path, n), i, base_url))]
            mode_file = os.path.join(path, 'mode')
            mode = int(open(mode_file).read().strip() or 0) if os.path.exists(mode_file) else 0
            return dict(base, mediaType=3, playbackMode=mode, children=children) if children else None
        if ext in IMAGE_EXTS or ext in VIDEO_EXTS:
            data = open(path, 'rb').read()
            self.media[media_id] = path
            return dict(base, mediaType=0 if ext in VIDEO_EXTS else 1,
                        checksum=hashlib.sha256(data).hexdigest(), sizeBytes=len(data),
                        downloadUrl=f'{base_url}api/player/media/{media_id}/download')
        if ext == '.json' and stem.startswith('news-'):
            return dict(base, mediaType=2, appTopic=stem[5:])
        if ext == '.json' and stem.startswith('weather-'):
            return dict(base, mediaType=4, appTopic=stem[8:])
        if name == 'lottery.json':
            return dict(base, mediaType=5)
        return None

    def app_data(self, file_name):
        path = os.path.join(self.content, file_name)
        return json.load(open(path, encoding='utf-8')) if os.path.exists(path) else None

    # --- ticket queue ------------------------------------------------------------------------
    def call_ticket(self, priority):
        key = 'nextPriority' if priority else 'nextNormal'
        number = self.queue[key]
        self.queue[key] += 1
        call = {'label': f"{'P' if priority else 'N'}{number:03d}", 'isPriority': priority,
                'number': number, 'roomLabel': self.queue['roomLabel'],
                'calledAtUtc': utc_now().isoformat(timespec='milliseconds').replace('+00:00', 'Z')}
        if self.queue['current']:
            self.queue['recent'] = ([self.queue['current']] + self.queue['recent'])[:5]
        self.queue['current'] = call
        return call


class Handler(BaseHTTPRequestHandler):
    state: State = None

    def reply(self, code, payload=None, raw=None, content_type='application/json'):
        body = raw if raw is not None else json.dumps(payload, ensure_ascii=False).encode()
        self.send_response(code)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def body(self):
        length = int(self.headers.get('Content-Length') or 0)
        return json.loads(self.rfile.read(length) or b'{}') if length else {}

    def do_GET(self):
        self.route('GET')

    def do_POST(self):
        self.route('POST')

    def route(self, method):
        url = urlparse(self.path)
        parts = [p for p in url.path.split('/') if p]
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        state = self.state
        with state.lock:
            if parts[:2] == ['api', 'player']:
                return self.player(method, parts[2:], query, state)
            if parts[:1] == ['operator']:
                return self.operator(method, parts[1:], query, state)
        self.reply(404, {'error': 'not found'})

    def player(self, method, parts, query, state):
        if method == 'POST' and parts == ['pairing-sessions']:
            return self.reply(200, state.create_session(self.body()))
        if method == 'GET' and len(parts) == 2 and parts[0] == 'pairing-sessions':
            status = state.session_status(parts[1])
            return self.reply(200, status) if status else self.reply(404, {'error': 'unknown code'})
        device = state.device(self.headers)
        if device is None or (device['revoked'] and parts != ['heartbeat']):
            return self.reply(401, {'error': 'unknown device'})
        base_url = f'http://{self.headers.get("Host")}/'
        if parts == ['manifest']:
            items = state.manifest(base_url)
            return self.reply(200, {'deviceId': self.headers['X-Device-Id'], 'version': state.version, 'items': items})
        if method == 'POST' and parts == ['heartbeat']:
            device['lastHeartbeat'] = dict(self.body(), receivedAtUtc=iso(utc_now()))
            state.manifest(base_url)
            return self.reply(200, dict(state.settings, serverTimeUtc=iso(utc_now()),
                                        deviceRevoked=device['revoked'], manifestVersion=state.version))
        if parts == ['queue']:
            return self.reply(200, state.queue)
        if parts == ['news']:
            data = state.app_data(f"news-{query.get('topic', 'general')}.json")
            return self.reply(200, data) if data else self.reply(404, {'error': 'no such topic'})
        if parts == ['weather']:
            data = state.app_data(f"weather-{query.get('city', 'local')}.json")
            return self.reply(200, data) if data else self.reply(404, {'error': 'no such city'})
        if parts == ['lottery']:
            return self.reply(200, state.app_data('lottery.json') or {'games': []})
        if len(parts) == 3 and parts[0] == 'media' and parts[2] == 'download':
            path = state.media.get(parts[1])
            if path is None or not os.path.exists(path):
                return self.reply(404, {'error': 'no such media'})
            return self.reply(200, raw=open(path, 'rb').read(), content_type='application/octet-stream')
        self.reply(404, {'error': 'not found'})

    def operator(self, method, parts, query, state):
        if method == 'GET' and parts == ['pairings']:
            pending = [{'code': c, 'machineId': s['machineId'], 'expiresAt': iso(s['expiresAt'])}
                       for c, s in state.sessions.items() if state.session_status(c)['status'] == 0]
            return self.reply(200, pending)
        if method == 'POST' and len(parts) == 3 and parts[0] == 'pairings':
            code = parts[1].upper()
            if parts[2] == 'approve':
                approved = state.approve(code)
                return self.reply(200, approved) if approved else self.reply(404, {'error': 'no pending code'})
            if parts[2] == 'cancel' and code in state.sessions:
                state.sessions[code]['status'] = 3
                return self.reply(200, {'cancelled': code})
        if method == 'GET' and parts == ['devices']:
            return self.reply(200, {i: {k: v for k, v in d.items() if k != 'token'} for i, d in state.devices.items()})
        if method == 'POST' and len(parts) == 3 and parts[0] == 'devices' and parts[2] == 'revoke':
            if parts[1] not in state.devices:
                return self.reply(404, {'error': 'unknown device'})
            state.devices[parts[1]]['revoked'] = True
            return self.reply(200, {'revoked': parts[1]})
        if method == 'POST' and parts == ['settings']:
            changes = {k: v for k, v in self.body().items() if k in state.settings}
            state.settings.update(changes)
            return self.reply(200, state.settings)
        if method == 'POST' and parts == ['queue', 'call']:
            return self.reply(200, state.call_ticket(query.get('priority', 'false').lower() == 'true'))
        self.reply(404, {'error': 'not found'})


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description='Stand-in for the player backend.')
    parser.add_argument('--port', type=int, default=int(os.environ.get('STUB_PORT', 8787)))
    parser.add_argument('--content', default=os.path.join(here, 'content'))
    args = parser.parse_args()
    Handler.state = State(os.path.abspath(args.content))
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    print(f'backend stand-in on http://127.0.0.1:{args.port}/ serving {Handler.state.content}', flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
