#!/usr/bin/env python3
"""Local stand-in for the outside servers the app talks to: the data server (DS, ds1/ds2), the
aviation weather hosts and their imagery, the airport web pages (airnav, plain http) and the Baron
MobileLink receiver (port 8080). It serves the paths the app calls, in the formats the app parses,
from the sample data in data/ (binaries made by builddata.py), and keeps what the app uploads under
<data>/uploads. The subscription server parts always refuse: no login and no user status passes.
Usage: python3 dataserver.py [--data DIR] [--tls DIR]   (ports 443, 80 and 8080 on 127.0.0.1)"""
import argparse, datetime, email.utils, functools, gzip, hashlib, json, math, os, random, re, secrets, ssl
import subprocess, sys, threading, time, urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

sys.dont_write_bytecode = True       # keeps the source tree clean when builddata is imported
import builddata
from builddata import Raster, Frame, read_csv

HERE = os.path.dirname(os.path.abspath(__file__))
UTC = datetime.timezone.utc
DATA = None                          # output dir: www/ (built), uploads/
SAMPLE_NEWEST = datetime.datetime(2024, 5, 15, 11, 56, tzinfo=UTC)
LOCK = threading.Lock()

# ---------------------------------------------------------------- sample data and time
def text(*path):
    with open(os.path.join(HERE, 'data', *path)) as f:
        return f.read()

def lines(*path):
    return [l for l in text(*path).splitlines() if l.strip()]

def shift(now=None):
    """Whole hours that move the sample's newest report (11:56Z) into the last hour."""
    now = now or datetime.datetime.now(UTC)
    t = (now - datetime.timedelta(minutes=56)).replace(minute=0, second=0, microsecond=0)
    return t + datetime.timedelta(minutes=56) - SAMPLE_NEWEST

def ddhhmm(day, hour, minute, d):
    return datetime.datetime(2024, 5, 1, tzinfo=UTC) + datetime.timedelta(days=day - 1, hours=hour, minutes=minute) + d

TOKEN = re.compile(r'(?P<iso>\b\d{4}-\d\d-\d\dT\d\d:\d\d:\d\dZ)|(?P<notam>\b\d{10}\b)|(?P<ole><NUMERIC>[\d.]+</NUMERIC>)'
                   r'|(?P<fm>\bFM\d{6}\b)|(?P<valid>\b\d{4}/\d{4}\b)|(?P<obs>\b\d{6}Z\b)|(?P<dh>/\d{4}Z\b)|(?P<tm>/TM \d{4}\b)')

def rebase(s, d):
    """Moves every time group of the sample text by d (see data/README)."""
    def one(m):
        k, v = m.lastgroup, m.group()
        if k == 'iso':
            return (datetime.datetime.strptime(v, '%Y-%m-%dT%H:%M:%SZ').replace(tzinfo=UTC) + d).strftime('%Y-%m-%dT%H:%M:%SZ')
        if k == 'notam':
            return (datetime.datetime.strptime(v, '%y%m%d%H%M').replace(tzinfo=UTC) + d).strftime('%y%m%d%H%M')
        if k == 'ole':
            return '<NUMERIC>%.5f</NUMERIC>' % (float(v[9:-10]) + d.total_seconds() / 86400)
        if k == 'fm':
            return 'FM' + ddhhmm(int(v[2:4]), int(v[4:6]), int(v[6:8]), d).strftime('%d%H%M')
        if k == 'valid':
            return '/'.join(ddhhmm(int(p[:2]), int(p[2:]), 0, d).strftime('%d%H') for p in v.split('/'))
        if k == 'obs':
            return ddhhmm(int(v[:2]), int(v[2:4]), int(v[4:6]), d).strftime('%d%H%MZ')
        if k == 'dh':
            return '/' + ddhhmm(int(v[1:3]), int(v[3:5]), 0, d).strftime('%d%HZ')
        return '/TM ' + ddhhmm(15, int(v[4:6]), int(v[6:8]), d).strftime('%H%M')
    return TOKEN.sub(one, s)

def report_time(raw, d):
    m = re.search(r'\b(\d\d)(\d\d)(\d\d)Z\b', raw)
    return ddhhmm(int(m.group(1)), int(m.group(2)), int(m.group(3)), d)

def positions():
    """Known points: airports by icao and fixes (navaids, waypoints)."""
    pos = {a['icao']: (float(a['lat']), float(a['lon'])) for a in read_csv('db', 'airports.csv') if '-' not in a['ident']}
    for f in read_csv('db', 'fixes.csv'):
        pos.setdefault(f['fix'], (float(f['lat']), float(f['lon'])))
    return pos

def metars(d):
    rows = []
    for l in lines('wx', 'metars.csv'):
        st, lat, lon, raw = l.split(',', 3)
        rows.append({'station': st, 'lat': float(lat), 'lon': float(lon), 'raw': rebase(raw, d), 'time': report_time(raw, d)})
    return sorted(rows, key=lambda r: r['time'], reverse=True)

def tafs(d):
    pos = positions()
    return [{'station': raw.split()[0], 'lat': pos[raw.split()[0]][0], 'lon': pos[raw.split()[0]][1],
             'raw': rebase(raw, d), 'time': report_time(raw, d)} for raw in lines('wx', 'tafs.txt')]

def pireps(d):
    """(raw, lat, lon): OV fix, moved by bearing and distance when given."""
    pos, out = positions(), []
    for raw in lines('wx', 'pireps.txt'):
        ov = re.search(r'/OV (\w+)', raw).group(1)
        lat, lon = pos[ov[:3]]
        if len(ov) == 9:
            lat, lon = move(lat, lon, int(ov[3:6]), int(ov[6:9]))
        out.append((rebase(raw, d), lat, lon))
    return out

def airsigmets(d, now):
    out = []
    for l in lines('wx', 'airsigmets.csv'):
        l = rebase(l, d)
        f = l.split(',', 9)
        if f[2] <= now.strftime('%Y-%m-%dT%H:%M:%SZ') < f[3]:
            out.append((l, f, [tuple(map(float, p.split('/'))) for p in f[8].split(';')]))
    return out

def tfr_xml(d):
    return rebase(text('wx', 'tfrs.xml'), d)

def radar_cells(t):
    """Echo cells (lat, lon, radius nm, dBZ) at time t; they drift and return every three hours."""
    minutes = (t.timestamp() / 60) % 180 - 90
    cells = []
    for l in lines('wx', 'radar.csv'):
        lat, lon, r, dbz, heading, speed = map(float, l.split(','))
        lat, lon = move(lat, lon, heading, speed * minutes / 60)
        cells.append((lat, lon, r, dbz))
    return cells

def lightning(t):
    minute = int(t.timestamp() // 60)
    out = []
    for i, (lat, lon, r, dbz) in enumerate(radar_cells(t)):
        rnd = random.Random(minute * 31 + i)
        for _ in range(int(max(0, dbz - 40) // 2)):
            a, dist = rnd.uniform(0, 360), rnd.uniform(0, r / 2)
            out.append(move(lat, lon, a, dist))
    return out

# ---------------------------------------------------------------- geometry
def move(lat, lon, bearing, nm):
    a = math.radians(bearing)
    return lat + nm * math.cos(a) / 60, lon + nm * math.sin(a) / (60 * math.cos(math.radians(lat)))

def dist_nm(a, b):
    la1, lo1, la2, lo2 = map(math.radians, (a[0], a[1], b[0], b[1]))
    h = math.sin((la2 - la1) / 2) ** 2 + math.cos(la1) * math.cos(la2) * math.sin((lo2 - lo1) / 2) ** 2
    return 2 * 3440.065 * math.asin(min(1, math.sqrt(h)))

def dist_to_path_nm(p, path):
    if len(path) == 1:
        return dist_nm(p, path[0])
    best, k = 1e9, math.cos(math.radians(p[0]))
    for a, b in zip(path, path[1:]):
        ax, ay, bx, by = (a[1] - p[1]) * k, a[0] - p[0], (b[1] - p[1]) * k, b[0] - p[0]
        dx, dy = bx - ax, by - ay
        t = 0 if dx == dy == 0 else max(0, min(1, -(ax * dx + ay * dy) / (dx * dx + dy * dy)))
        best = min(best, math.hypot(ax + t * dx, ay + t * dy) * 60)
    return best

REGIONS = {'us': None, 'conus': None, 'nc': (42.7, -96.3), 'ne': (42.9, -82.5), 'nw': (42.7, -110.3),
           'sc': (33.5, -98.1), 'se': (31.7, -88.6), 'sw': (34.1, -109.1), 'cgl': (42.4, -84.5),
           'centgrlakes': (42.4, -84.5), 'northeast': (43.2, -73.5), 'southeast': (30.1, -83.0),
           'smv': (32.5, -89.9), 'southmissvly': (32.5, -89.9), 'sp': (32.1, -100.0), 'southplains': (32.1, -100.0)}

def region_frame(code, w=720, h=560):
    c = REGIONS.get(code.lower())
    if c is None:
        return Frame(w, h, 50.0, 24.0, -125.0, -66.0)
    return Frame(w, h, c[0] + 8, c[0] - 8, c[1] - 12, c[1] + 12)

# ---------------------------------------------------------------- pictures
def circle(r, frame, lat, lon, nm, colour):
    x, y = frame.xy(lat, lon)
    rx = abs(frame.xy(lat, lon + nm / (60 * math.cos(math.radians(lat))))[0] - x)
    r.ellipse(x, y, rx, abs(frame.xy(lat + nm / 60, lon)[1] - y), colour)

def draw_echoes(r, frame, cells, cloud=False):
    for lat, lon, rad, dbz in cells:
        rings = [(1.6, (200, 200, 200, 150))] if cloud else [(1, (0, 190, 0, 170))] + \
            ([(0.6, (230, 220, 0, 200))] if dbz >= 40 else []) + ([(0.3, (220, 0, 0, 220))] if dbz >= 50 else [])
        for f, c in rings:
            circle(r, frame, lat, lon, rad * f, c)

HAZARD_COLOURS = {'C': (220, 0, 0, 110), 'Z': (30, 60, 220, 90), 'T': (170, 90, 0, 90), 'I': (140, 0, 170, 80)}

def product_image(frame, layers, now):
    """A weather picture of the frame's area with the sample data the product shows."""
    d = shift(now)
    r = Raster(frame.w, frame.h, (236, 236, 228, 255))
    frame.graticule(r, 5.0, (200, 200, 190, 255))
    for kind, arg in layers:
        if kind == 'airsigmet':
            for _, f, pts in airsigmets(d, now):
                if f[7] in arg:
                    r.polygon([frame.xy(la, lo) for la, lo in pts], HAZARD_COLOURS.get(f[7], (90, 90, 90, 90)))
        elif kind == 'radar':
            draw_echoes(r, frame, radar_cells(now), cloud=arg)
        elif kind == 'lightning':
            for lat, lon in lightning(now):
                r.ellipse(*frame.xy(lat, lon), 2, 2, (255, 240, 0, 255))
        elif kind == 'stations':
            latest = {}
            for m in metars(d):
                latest.setdefault(m['station'], m)
            for m in latest.values():
                vis = re.search(r' (\d+)SM ', m['raw'])
                ceil = re.search(r' (BKN|OVC)(\d{3})', m['raw'])
                low = (vis and int(vis.group(1)) < 5) or (ceil and int(ceil.group(2)) < 30)
                r.ellipse(*frame.xy(m['lat'], m['lon']), 4, 4, (220, 0, 0, 255) if low else (0, 160, 0, 255))
        elif kind == 'tfr':
            for bound in re.findall(r'<BOUND>([^<]*)</BOUND>', tfr_xml(d)):
                shapes = []
                for start, shape, lat, lon, rad in re.findall(r'([RB]?)([CL])N([\d.]+)W([\d.]+)(?:R([\d.]+))?', bound):
                    lat, lon = float(lat), -float(lon)
                    if shape == 'C':
                        circle(r, frame, lat, lon, float(rad), (220, 0, 0, 110))
                    elif start or not shapes:
                        shapes.append([frame.xy(lat, lon)])
                    else:
                        shapes[-1].append(frame.xy(lat, lon))
                for pts in shapes:
                    r.polygon(pts, (220, 0, 0, 110))
    builddata.draw_airports(r, frame, read_csv('db', 'airports.csv'), 3)
    return r.png()

class MercFrame:
    """Spherical-mercator tile z/x/y (y from the top) of 256 pixels."""
    def __init__(self, z, x, y):
        self.z, self.tx, self.ty, self.w, self.h = z, x, y, 256, 256

    def xy(self, lat, lon):
        n = 2 ** self.z * 256
        my = (1 - math.log(math.tan(math.radians(lat)) + 1 / math.cos(math.radians(lat))) / math.pi) / 2 * n
        return (lon + 180) / 360 * n - self.tx * 256, my - self.ty * 256

def tile_image(frame, cells, cloud=False, gif=False):
    r = Raster(frame.w, frame.h)
    draw_echoes(r, frame, cells, cloud)
    return r.gif() if gif else r.png()

# ---------------------------------------------------------------- handlers
def http_date(t):
    return email.utils.formatdate(t.timestamp() if isinstance(t, datetime.datetime) else t, usegmt=True)

def query(path):
    """Query parameters; values keep ';' and ',' (the app does not encode them)."""
    q = {}
    for part in urllib.parse.urlsplit(path).query.split('&'):
        k, _, v = part.partition('=')
        q[urllib.parse.unquote_plus(k)] = urllib.parse.unquote_plus(v)
    return q

def multipart(body, ctype):
    """Parts of a multipart/form-data body as {name: bytes} (and '<name>.filename')."""
    boundary = re.search(r'boundary=([^;]+)', ctype).group(1).strip('"').encode()
    parts = {}
    for chunk in body.split(b'--' + boundary)[1:]:
        if chunk.startswith(b'--'):
            break
        head, _, data = chunk.lstrip(b'\r\n').partition(b'\r\n\r\n')
        name = re.search(rb'name="([^"]*)"', head)
        fname = re.search(rb'filename="([^"]*)"', head)
        if name:
            parts[name.group(1).decode()] = data[:-2] if data.endswith(b'\r\n') else data
            if fname:
                parts[name.group(1).decode() + '.filename'] = fname.group(1).decode()
    return parts

def uploads(*path):
    p = os.path.join(DATA, 'uploads', *path)
    os.makedirs(os.path.dirname(p), exist_ok=True)
    return p

def merge_store(path, incoming, key, newer):
    """Merges rows into a tab-separated store; a row replaces a stored one when newer() says so."""
    with LOCK:
        rows = {}
        if os.path.exists(path):
            with open(path) as f:
                for l in f.read().splitlines():
                    if l:
                        rows[key(l.split('\t'))] = l.split('\t')
        for r in incoming:
            k = key(r)
            if k not in rows or newer(r, rows[k]):
                rows[k] = r
        with open(path, 'w') as f:
            f.write(''.join('\t'.join(r) + '\n' for r in rows.values()))
        return list(rows.values())

class Server(ThreadingHTTPServer):
    daemon_threads = True

    def handle_error(self, request, address):
        if not isinstance(sys.exc_info()[1], (ssl.SSLError, ConnectionError)):   # e.g. port probes
            super().handle_error(request, address)

class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.0'
    server_version = 'LocalDataServer/1.0'

    def log_message(self, fmt, *args):
        sys.stderr.write('%s %s\n' % (self.server.server_port, fmt % args))

    def send(self, code, body=b'', ctype='text/plain', headers=(), gz=False, lastmod=None):
        body = body.encode() if isinstance(body, str) else body
        if gz:
            body = gzip.compress(body, mtime=0)
        etag = '"%s"' % hashlib.sha1(body).hexdigest()[:20]
        if code == 200 and self.headers.get('If-None-Match') == etag and not self.headers.get('Range'):
            code, body = 304, b''
        rng = re.match(r'bytes=(\d+)-(\d*)$', self.headers.get('Range', '')) if code == 200 else None
        self.send_response(206 if rng else code)
        if rng:
            start, end = int(rng.group(1)), int(rng.group(2) or len(body) - 1)
            self.send_header('Content-Range', 'bytes %d-%d/%d' % (start, end, len(body)))
            body = body[start:end + 1]
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.send_header('ETag', etag)
        self.send_header('Last-Modified', http_date(lastmod or datetime.datetime.now(UTC)))
        if gz:
            self.send_header('Content-Encoding', 'gzip')
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(body)

    def body(self):
        return self.rfile.read(int(self.headers.get('Content-Length', 0)))

    def do_GET(self):
        self.route()

    def do_HEAD(self):
        self.route()

    def do_POST(self):
        self.route()

    def route(self):
        host = (self.headers.get('Host') or '').split(':')[0].lower()
        path = urllib.parse.urlsplit(self.path).path
        try:
            port = self.server.server_port
            if port == self.server.baron_port:
                return baron(self, path)
            if host == 'www.airnav.com':
                return airnav(self, path)
            if host.endswith('efbdata.example'):
                return ds(self, path)
            if host.endswith('aviationweather.gov') and path == '/cgi-bin/data/dataserver.php':
                return awc(self, query(self.path))
            if host in IMAGERY_HOSTS:
                return imagery(self, host, path)
            self.send(404, 'not found')
        except (BrokenPipeError, ConnectionResetError):
            pass

# ---- the data server
def ds(h, path):
    if path in ('/eldatia.ver', '/eldatia.beta'):
        return h.send(200, text(path[1:]))
    if path == '/backtrace.php' and h.command == 'POST':
        form = urllib.parse.parse_qs(h.body().decode())
        name = uploads('backtraces', '%s-%s.txt' % (datetime.datetime.now(UTC).strftime('%Y%m%d%H%M%S%f'),
                       re.sub(r'[^\w.]', '_', form.get('package_version', ['x'])[0])))
        with open(name, 'w') as f:
            f.write(''.join('%s: %s\n' % (k, v[0]) for k, v in form.items() if k != 'stacktrace'))
            f.write('\n' + form.get('stacktrace', [''])[0])
        return h.send(200, 'OK')
    if path == '/login':
        return h.send(200, '<html><body><form id="loginform" action="/oauth2_login.cgi">Login required</form></body></html>', 'text/html')
    if not path.startswith('/authcookie/'):
        return h.send(404, 'not found')
    path = path[len('/authcookie'):]
    if path == '/oauth2_login.cgi':
        return h.send(401, 'No valid subscription')           # licence server: never grants a login
    if path == '/ss/userstatus.cgi' or not h.headers.get('Cookie'):
        return h.send(302, '', headers=[('Location', 'https://%s/login' % h.headers.get('Host'))])
    d, now = shift(), datetime.datetime.now(UTC)
    if path == '/ss/rs/metarsgz.php':
        latest = {}
        for m in metars(d):
            latest.setdefault(m['station'], m)
        body = ''.join('%s,%.4f,%.4f,%s\n' % (m['station'], m['lat'], m['lon'], m['raw']) for m in latest.values())
        return h.send(200, '%d results\n%s' % (len(latest), body), gz=True, lastmod=max(m['time'] for m in latest.values()))
    if path == '/ss/rs/windsgz.php':
        return h.send(200, text('wx', 'winds.csv'), gz=True)
    if path == '/ss/pireps.gz':
        return h.send(200, ''.join(p[0] + '\n' for p in pireps(d)), gz=True)
    if path == '/ss/rs/airsigmetsgz.php':
        return h.send(200, ''.join(a[0] + '\n' for a in airsigmets(d, now)), gz=True)
    if path == '/ss/tfrs.xml.gz':
        return h.send(200, tfr_xml(d), 'text/xml', gz=True, lastmod=SAMPLE_NEWEST + d)
    if path == '/ss/notams.cgi':
        icao = query(h.path).get('icao', '').upper()
        return h.send(200, '\n-\n'.join(rebase(l.split('|', 1)[1], d) for l in lines('wx', 'notams.txt') if l.split('|')[0] == icao))
    m = re.match(r'/ss/maps/radar/CONUS/(\d+)/(radar_update.txt|nexrad-(\d+)_(\d+)\.gif)$', path)
    if m:
        step = 30 if h.headers.get('Host', '').startswith('ds2.') else 15
        snap = datetime.datetime.fromtimestamp((now.timestamp() // (step * 60) - int(m.group(1))) * step * 60, UTC)
        if m.group(3) is None:
            return h.send(200, snap.strftime('%Y-%m-%d %H:%M:%SZ\n'), lastmod=snap)
        y, x = int(m.group(3)), int(m.group(4))
        frame = Frame(256, 256, 50.0 - y, 49.0 - y, -125.0 + x, -124.0 + x)
        return h.send(200, tile_image(frame, radar_cells(snap), gif=True), 'image/gif', lastmod=snap)
    if path == '/ss/rs/fileplan.cgi':
        return h.send(200, json.dumps(briefing(query(h.path), d, now)), 'application/json')
    if path == '/ss/rs/polls.php':
        answered = set()
        if os.path.exists(uploads('answers.csv')):
            answered = {l.split(',')[1] for l in open(uploads('answers.csv')).read().splitlines()}
        out, skip = [], False
        for l in lines('polls.txt'):
            if l.startswith('q,'):
                skip = l.split(',')[1] in answered
            if not skip:
                out.append(l)
        return h.send(200, '%d\n%s' % (len(out), ''.join(l + '\n' for l in out)))
    if path == '/ss/rs/answer.php':
        q = query(h.path)
        with LOCK, open(uploads('answers.csv'), 'a') as f:
            f.write('%s,%s,%s\n' % (now.strftime('%Y-%m-%d %H:%M:%S'), q.get('qid', ''), q.get('aid', '')))
        return h.send(200, '1\nThank you\n')
    if path == '/ss/rs/ufps.php' and h.command == 'POST':
        part = multipart(h.body(), h.headers['Content-Type']).get('ufps', b'').decode()
        got = [r for r in (l.split('\t') for l in part.splitlines()) if len(r) > 3]
        rows = merge_store(uploads('flightplans.tsv'), [r[:4] for r in got], lambda r: r[0], lambda a, b: a[2] > b[2])
        return h.send(200, ''.join('%s\t%s\t%s\t%s\n' % (r[2], r[3], r[0], r[1]) for r in rows))
    if path == '/ss/rs/mergeuserwp.php' and h.command == 'POST':
        part = multipart(h.body(), h.headers['Content-Type']).get('userwp', b'').decode()
        got = [[r[0].upper()] + r[1:5] for r in (l.split(',') for l in part.splitlines()) if len(r) > 4]
        rows = merge_store(uploads('userwp.tsv'), got, lambda r: r[0], lambda a, b: a[4] > b[4])
        return h.send(200, ''.join(','.join(r) + '\n' for r in rows))
    if path == '/ss/skytracker/upload.cgi' and h.command == 'POST':
        parts = multipart(h.body(), h.headers['Content-Type'])
        name = os.path.basename(parts.get('filename.filename', 'track.txt')) or 'track.txt'
        with open(uploads('tracks', '%s-%s' % (now.strftime('%Y%m%d%H%M%S'), name)), 'wb') as f:
            f.write(parts.get('filename', b''))
        points = len([l for l in parts.get('filename', b'').splitlines() if l.strip()])
        return h.send(200, '*UPLD* %d points received\n' % points)
    if path == '/ss/skytracker':
        files = sorted(os.listdir(os.path.dirname(uploads('tracks', 'x')))) if os.path.isdir(os.path.dirname(uploads('tracks', 'x'))) else []
        return h.send(200, '<html><body><h3>Uploaded tracks</h3><ul>%s</ul></body></html>' % ''.join('<li>%s</li>' % f for f in files), 'text/html')
    return static(h, path)

def static(h, path):
    p = os.path.normpath(os.path.join(DATA, 'www', path.lstrip('/')))
    if not p.startswith(os.path.join(DATA, 'www') + os.sep) or not os.path.isfile(p):
        return h.send(404, 'not found')
    with open(p, 'rb') as f:
        body = f.read()
    ctype = {'.png': 'image/png', '.PNG': 'image/png', '.gz': 'application/x-gzip'}.get(os.path.splitext(p)[1], 'application/octet-stream')
    h.send(200, body, ctype, lastmod=os.path.getmtime(p))

def briefing(q, d, now):
    """Briefs (METARs, TAFs, AIR/SIGMETs, PIREPs, TFRs, NOTAMs along the route) or files a plan."""
    pos = positions()
    dep, dest = q.get('departure', '').upper(), q.get('destination', '').upper()
    for what, ident in (('departure', dep), ('destination', dest)):
        if ident not in pos:
            return {'returnStatus': False, 'returnMessage': 'Unknown %s "%s"' % (what, ident), 'simpleWeatherBriefing': ''}
    if q.get('url') == 'file':
        if not q.get('aircraftIdentifier') or not q.get('departureInstant'):
            return {'returnStatus': False, 'returnMessage': 'Aircraft identifier and departure time are required', 'simpleWeatherBriefing': ''}
        with open(uploads('filed', '%s-%s.txt' % (now.strftime('%Y%m%d%H%M%S'), re.sub(r'\W', '_', q['aircraftIdentifier']))), 'w') as f:
            f.write(''.join('%s=%s\n' % kv for kv in sorted(q.items())))
        return {'returnStatus': True, 'returnMessage': 'Flight plan filed', 'simpleWeatherBriefing': ''}
    path = [pos[dep]] + [pos[t] for t in re.split(r'[\s.]+', q.get('route', '').upper()) if t in pos] + [pos[dest]]
    width = float(q.get('routeCorridorWidth') or 25)
    near = lambda lat, lon: dist_to_path_nm((lat, lon), path) <= width
    out = ['Standard briefing %s to %s, %s' % (dep, dest, q.get('departureInstant', '')), '', 'ADVERSE CONDITIONS:']
    out += [a[1][9] for a in airsigmets(d, now) if any(near(la, lo) for la, lo in a[2])] or ['None']
    tfrs = re.findall(r'<NAME>([^<]*)</NAME>.*?<BOUND>([^<]*)</BOUND>', tfr_xml(d), re.S)
    out += ['', 'TFRs:'] + ([n for n, b in tfrs if any(near(float(la[:-1]), -float(lo[:-1])) for la, lo in re.findall(r'N([\d.]+)W([\d.]+)', b))] or ['None'])
    latest = {}
    for m in metars(d):
        latest.setdefault(m['station'], m)
    out += ['', 'CURRENT WEATHER:'] + [m['raw'] for m in latest.values() if near(m['lat'], m['lon'])]
    out += ['', 'FORECASTS:'] + [t['raw'] for t in tafs(d) if near(t['lat'], t['lon'])]
    out += ['', 'PIREPS:'] + ([p[0] for p in pireps(d) if near(p[1], p[2])] or ['None'])
    out += ['', 'NOTAMS:'] + [rebase(l.split('|', 1)[1], d) for l in lines('wx', 'notams.txt') if l.split('|')[0] in (dep, dest)]
    return {'returnStatus': True, 'returnMessage': '', 'simpleWeatherBriefing': '_NL_'.join(out)}

# ---- aviation weather data service: CSV with 6 header lines, then rows whose columns are always
# raw_text,station_id,time,latitude,longitude (whatever 'fields' asks), the order the app reads
def awc(h, q):
    d, now, pos = shift(), datetime.datetime.now(UTC), positions()
    source = q.get('dataSource', 'metars')
    rows = metars(d) if source == 'metars' else tafs(d)
    since = now - datetime.timedelta(hours=float(q.get('hoursBeforeNow') or 2))
    rows = [r for r in rows if since <= r['time'] <= now]
    if q.get('stationString'):
        rows = [r for r in rows if r['station'] in re.split(r'[\s,]+', q['stationString'].upper())]
    if q.get('radialDistance'):
        sm, _, lonlat = q['radialDistance'].partition(';')
        lon, lat = map(float, lonlat.split(','))
        rows = [r for r in rows if dist_nm((lat, lon), (r['lat'], r['lon'])) * 1.15078 <= float(sm)]
    if q.get('flightPath'):
        sm, *pts = q['flightPath'].split(';')
        path = [pos[p] if p in pos else tuple(reversed(list(map(float, p.split(','))))) for p in pts if p in pos or ',' in p]
        rows = [r for r in rows if path and dist_to_path_nm((r['lat'], r['lon']), path) * 1.15078 <= float(sm)]
    if q.get('mostRecentForEachStation') in ('constraint', 'true', 'postfilter'):
        seen = set()
        rows = [r for r in rows if not (r['station'] in seen or seen.add(r['station']))]
    if q.get('mostRecent') == 'true':
        rows = rows[:1]
    head = 'raw_text,station_id,%s,latitude,longitude' % ('observation_time' if source == 'metars' else 'issue_time')
    body = ''.join('%s,%s,%s,%.4f,%.4f\n' % (r['raw'], r['station'], r['time'].strftime('%Y-%m-%dT%H:%M:%SZ'), r['lat'], r['lon']) for r in rows)
    h.send(200, 'No errors\nNo warnings\n3 ms\ndata source=%s\n%d results\n%s\n%s' % (source, len(rows), head, body), 'text/csv')

# ---- weather imagery hosts
IMAGERY_HOSTS = ('aviationweather.gov', 'www.aviationweather.gov', 'tfr.faa.gov', 'www.spc.noaa.gov',
                 'cdn.star.nesdis.noaa.gov', 'radar.weather.gov')

def imagery(h, host, path):
    now, region, layers = datetime.datetime.now(UTC), 'us', None
    name = path.rsplit('/', 1)[-1].rsplit('.', 1)[0]
    if path.startswith('/data/products/sigmet/sigmet_'):
        layers = [('airsigmet', {'all': 'CZTI', 'cb': 'C', 'ic': 'Z', 'if': 'I', 'tb': 'T'}.get(name[7:], ''))]
    elif path.startswith('/data/products/gairmet/'):
        kind, region = name.split('_')[2:4]
        layers = [('airsigmet', {'zulu-i': 'Z', 'zulu-f': 'Z', 'tango': 'T', 'sierra': 'I'}.get(kind, ''))]
    elif path.startswith('/data/products/icing/'):
        layers = [('airsigmet', 'Z')]
    elif path.startswith('/data/products/turbulence/'):
        layers = [('airsigmet', 'T')]
    elif path.startswith('/data/products/progs/'):
        layers = [('stations', None)]
    elif path.startswith('/data/products/gfa/'):
        region = name.split('_')[-1]
        layers = [('stations', None), ('airsigmet', 'I')]
    elif host == 'www.spc.noaa.gov' and path.startswith('/products/outlook/day'):
        layers = [('airsigmet', 'C' if name == 'day1otlk' else '')]
    elif host == 'radar.weather.gov' and path.startswith('/ridge/standard/'):
        region, layers = name.split('_')[0], [('radar', False)]
    elif host == 'cdn.star.nesdis.noaa.gov':
        parts = path.strip('/').split('/')
        region = parts[-3] if len(parts) > 4 else 'us'
        layers = [('radar', True)] + ([('lightning', None)] if parts[1] == 'GLM' else [])
    elif host == 'tfr.faa.gov' and path.startswith('/tfr_map_ims/'):
        layers = [('tfr', None)]
        frame = Frame(600, 480, 37.5, 31.5, -91.0, -83.0)
        return h.send(200, product_image(frame, layers, now), 'image/png')
    if layers is None:
        return h.send(404, 'not found')
    h.send(200, product_image(region_frame(region), layers, now), 'image/png')

# ---- airport pages (the fields the app scrapes: Lat/Long, Elevation, name, runway Dimensions)
def airnav(h, path):
    icao = path.rsplit('/', 1)[-1].upper()
    rows = [a for a in read_csv('db', 'airports.csv') if a['icao'] == icao]
    if not path.startswith('/airport/') or not rows:
        return h.send(404, '<html><body>Airport not found</body></html>', 'text/html')
    a = rows[0]
    runways = {r['runway']: r for r in rows if '-' in r['ident']}
    freqs = [f for f in read_csv('db', 'freqs.csv') if f['icao'] == icao]
    remarks = [r for r in read_csv('db', 'remarks.csv') if r['icao'] == icao]
    page = ['<html><head><title>%s - %s</title></head><body>' % (icao, a['name']),
            '<table><tr><td><font size=+1><b>%s</b></font>' % icao,
            '<br><font size=+1><b>%s</b><br>%s, %s, USA</font></td></tr></table>' % (a['name'].title(), a['city'].title(), a['state']),
            '<h3>Location</h3><table>',
            '<TR><TD>Lat/Long:&nbsp;</TD><TD valign=top>%s / %s<BR>%.7f / %.7f<BR>(estimated)</TD></TR>'
            % (dms(float(a['lat']), 'NS', 2), dms(float(a['lon']), 'EW', 3), float(a['lat']), float(a['lon'])),
            '<TR><TD>Elevation:&nbsp;</TD><TD valign=top>%.1f ft. / %.1f m (surveyed)</TD></TR>' % (float(a['alt']) * 3.28084, float(a['alt'])),
            '</table><h3>Runway Information</h3>']
    for rwy, r in runways.items():
        page += ['<h4>Runway %s</h4><table>' % rwy,
                 '<TR><TD>Dimensions:&nbsp;</TD><TD colspan=3 valign=top>%s x %s ft.</TD></TR>' % (r['runwaylen'], r['runwaywidth']),
                 '<TR><TD>Surface:&nbsp;</TD><TD colspan=3 valign=top>%s</TD></TR></table>' % r['runwaytype']]
    page += ['<h3>Communications</h3><table>'] + ['<TR><TD>%s:&nbsp;</TD><TD>%s</TD></TR>' % (f['services'], f['freqs']) for f in freqs]
    page += ['</table><h3>Remarks</h3><ul>'] + ['<li>%s</li>' % r['remark'] for r in remarks] + ['</ul></body></html>', '']
    h.send(200, '\n'.join(page), 'text/html')

def dms(v, hemi, width):
    s = round(abs(v) * 3600, 2)
    return '%0*d-%02d-%07.4f%s' % (width, s // 3600, s % 3600 // 60, s % 60, hemi[v < 0])

# ---- Baron MobileLink receiver
SESSIONS, STARTED = set(), time.time()

def baron(h, path):
    q, now, d = query(h.path), datetime.datetime.now(UTC), shift()
    if path == '/session/acquire':
        token = secrets.token_hex(8)
        SESSIONS.add(token)
        return h.send(200, 'OK', headers=[('Set-Cookie', 'mlsession=%s; Path=/' % token)])
    if path.startswith('/radio'):
        found = baron_radio(path, now)
        return h.send(200, *found) if found else h.send(404, 'not found')
    cookie = re.search(r'mlsession=(\w+)', h.headers.get('Cookie') or '')
    if not cookie or cookie.group(1) not in SESSIONS:
        return h.send(503, 'session required')
    box = lambda r: True
    if q.get('bb'):
        s, w, n, e = map(float, q['bb'].split(','))
        box = lambda r: s <= r[0] <= n and w <= r[1] <= e
    loc = lambda lat, lon: {'geometry': {'type': 'Point', 'coordinates': [[lon, lat]]}}
    if path == '/text/metar.json':
        latest = {}
        for m in metars(d):
            latest.setdefault(m['station'], m)
        sel = [m for m in latest.values() if (m['station'] == q['id'].upper() if 'id' in q else box((m['lat'], m['lon'])))]
        out = [{'code': m['raw'], 'station_id': m['station'], 'location': loc(m['lat'], m['lon'])} for m in sel]
        return h.send(200, json.dumps({'metars': out or ([{'error': 'no report'}] if 'id' in q else [])}), 'application/json')
    if path == '/text/taf.json':
        return h.send(200, json.dumps({'tafs': [{'code': t['raw']} for t in tafs(d) if t['station'] == q.get('id', '').upper()]}), 'application/json')
    if path == '/text/pirep.json':
        return h.send(200, json.dumps({'pireps': [{'code': p[0]} for p in pireps(d) if box(p[1:])]}), 'application/json')
    if path == '/text/lightning.json':
        return h.send(200, json.dumps({'lightning': [{'coordinates': [lon, lat]} for lat, lon in lightning(now)]}), 'application/json')
    if path in ('/text/airmet.json', '/text/sigmet.json'):
        sig = path == '/text/sigmet.json'
        kinds = {'I': 'Sierra', 'T': 'Tango', 'Z': 'Zulu'}
        out = [dict({'code': f[9].replace('; ', '\n'), 'shape': {'geometry': {'type': 'Polygon', 'coordinates': [[lo, la] for la, lo in pts]}}},
                    **({} if sig else {'type': kinds.get(f[7], 'Sierra')})) for _, f, pts in airsigmets(d, now) if (f[0] == '1') == sig]
        return h.send(200, json.dumps({'sigmets' if sig else 'airmets': out}), 'application/json')
    if path == '/text/zdi.json':
        lat, lon = map(float, q['point'].split(','))
        return h.send(200, json.dumps({'zerodegreeisotherm': freezing_level(lat, lon)}), 'application/json')
    if path == '/text/tfr.xml':
        return h.send(200, tfr_xml(d), 'text/xml')
    snap = datetime.datetime.fromtimestamp(now.timestamp() // 300 * 300, UTC)
    m = re.match(r'/tms/(radar|satellitemosaic|echotops)$', path)
    if m:
        host, shift_m = h.headers.get('Host'), 20037508.342789244 / 180
        merc_m = lambda lat: 6378137 * math.log(math.tan(math.pi / 4 + math.radians(lat) / 2))
        sets = ''.join('  <TileSet href="http://%s/tms/%s/%d" units-per-pixel="%.4f" order="%d"/>\n'
                       % (host, m.group(1), z, 156543.03392804097 / 2 ** z, z) for z in range(3, 10))
        return h.send(200, '<?xml version="1.0" encoding="UTF-8"?>\n<TileMap version="1.0.0">\n <Title>%s</Title>\n'
                      ' <Time>%s</Time>\n <SRS>EPSG:900913</SRS>\n <BoundingBox minx="%.2f" miny="%.2f" maxx="%.2f" maxy="%.2f"/>\n'
                      ' <TileFormat width="256" height="256" mime-type="image/png" extension="png"/>\n <TileSets>\n%s </TileSets>\n</TileMap>\n'
                      % (m.group(1), snap.strftime('%Y-%m-%dT%H:%M:%SZ'), -125 * shift_m, merc_m(24), -66 * shift_m, merc_m(50), sets), 'text/xml')
    m = re.match(r'/gt/(radar|satellitemosaic|echotops)/(\d+)/(\d+)/(\d+)\.png$', path)
    if m:
        cells = radar_cells(snap)
        if m.group(1) == 'echotops':
            cells = [c for c in cells if c[3] >= 40]
        return h.send(200, tile_image(MercFrame(*map(int, m.group(2, 3, 4))), cells, m.group(1) == 'satellitemosaic'), 'image/png')
    h.send(404, 'not found')

def freezing_level(lat, lon):
    """Height of 0 C from the nearest winds-aloft station's temperatures (metres)."""
    rows = [r.split(',') for r in lines('wx', 'winds.csv')]
    st = min({r[0]: (float(r[1]), float(r[2])) for r in rows}.items(), key=lambda s: dist_nm(s[1], (lat, lon)))[0]
    prof = sorted((int(r[3]), int(r[6])) for r in rows if r[0] == st)
    for (a1, t1), (a2, t2) in zip(prof, prof[1:]):
        if t1 > 0 >= t2:
            return [{'altitude': {'value': int((a1 + (a2 - a1) * t1 / (t1 - t2)) / 3.28084), 'units': 'm'}}]
    return []

def baron_radio(path, now):
    up = int(time.time() - STARTED)
    if path == '/radio.html':
        return '<html><body><h3>MobileLink receiver</h3><p>Up %d s</p></body></html>' % up, 'text/html'
    if path == '/radio/gps.json':
        a = (now.timestamp() / 600 * 360) % 360                       # circles KHSV in 10 minutes
        lat, lon = move(34.6372, -86.7751, a, 8)
        dm = lambda v, w: '%0*d%07.4f' % (w, int(abs(v)), (abs(v) % 1) * 60)
        nmea = lambda s: '$%s*%02X' % (s, functools.reduce(lambda x, c: x ^ ord(c), s, 0))
        hms = now.strftime('%H%M%S.00')
        gga = nmea('GPGGA,%s,%s,N,%s,W,1,09,0.9,914.4,M,-29.9,M,,' % (hms, dm(lat, 2), dm(lon, 3)))
        rmc = nmea('GPRMC,%s,A,%s,N,%s,W,100.0,%05.1f,%s,,,A' % (hms, dm(lat, 2), dm(lon, 3), (a + 90) % 360, now.strftime('%d%m%y')))
        return json.dumps({'quality': '3D Fix', 'code': [gga, rmc]}), 'application/json'
    status = {'id': {'radioid': {'radioid': 'ML-TEST-000001'}},
              'actstatus': {'actstatus': {'srvlevel': 'Aviator'}},
              'signal': {'sigqual': {'antenna': 'OK', 'sat1_ber': '0.00', 'sat2_ber': '0.01', 'terr_ber': '0.02', 'sat1_cn': '12.5',
                                     'sat2_cn': '11.9', 'overall': '3', 'tuner_locked': '1'}},
              'counters': {'counters': {'packets': up * 40, 'bytes': up * 40 * 188, 'rxerrs': 0, 'crcerrs': up // 600, 'othererrs': 0}}}
    m = re.match(r'/radio/(\w+)\.json$', path)
    return (json.dumps(status[m.group(1)]), 'application/json') if m and m.group(1) in status else None

# ---------------------------------------------------------------- start
def main():
    global DATA
    root = os.path.normpath(os.path.join(HERE, '..', '..'))
    ap = argparse.ArgumentParser(description=__doc__.split('\n')[0])
    ap.add_argument('--data', default=os.path.join(root, 'target', 'stub-data'))
    ap.add_argument('--tls', default=os.path.join(root, 'target', 'stub-tls'))
    args = ap.parse_args()
    DATA = os.path.abspath(args.data)
    builddata.ensure(DATA)
    if not os.path.exists(os.path.join(args.tls, 'cert.pem')):
        subprocess.check_call(['sh', os.path.join(HERE, 'makecert.sh'), os.path.dirname(os.path.abspath(args.tls))])
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(args.tls, 'cert.pem'), os.path.join(args.tls, 'key.pem'))
    servers = []
    for port in (443, 80, 8080):
        s = Server(('127.0.0.1', port), Handler)
        s.baron_port = 8080
        if port == 443:
            s.socket = ctx.wrap_socket(s.socket, server_side=True, do_handshake_on_connect=False)
        servers.append(s)
        threading.Thread(target=s.serve_forever, daemon=True).start()
    print('serving on 127.0.0.1:443, :80, :8080; data in %s' % DATA, flush=True)
    try:
        while True:
            time.sleep(3600)
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
