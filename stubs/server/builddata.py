#!/usr/bin/env python3
"""Builds the binary sample data of the local data-server replacement (dataserver.py) from the text
files in data/: airports.db (schema airports_schema.sql) with map.xml, panel signatures and plate
packs, fbofuel.db, chart panels (PNG, FPK packs) and plate pages. Pictures are placeholders: a solid
colour with a lat/lon grid, airports and runways drawn where the data puts them.
Output: <out>/www/ss/... mirrors the server's URL paths; <out>/map.xml is the chart list."""
import csv, datetime, gzip, hashlib, math, os, shutil, sqlite3, struct, sys, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
SRC = os.path.join(HERE, 'data')
DS_URL = 'https://ds1.efbdata.example'
PANEL = 256


# ---------------------------------------------------------------- pictures
class Raster:
    """RGBA picture with the few drawing operations the placeholders need."""
    def __init__(self, w, h, rgba=(0, 0, 0, 0)):
        self.w, self.h = w, h
        self.buf = bytearray(bytes(rgba) * (w * h))

    def span(self, y, x0, x1, c):
        x0, x1 = max(0, int(x0)), min(self.w, int(x1))
        if 0 <= y < self.h and x0 < x1:
            i = (y * self.w + x0) * 4
            self.buf[i:i + (x1 - x0) * 4] = bytes(c) * (x1 - x0)

    def dot(self, x, y, c):
        self.span(int(y), x, int(x) + 1, c)

    def line(self, x0, y0, x1, y1, c, width=1):
        n = int(max(abs(x1 - x0), abs(y1 - y0))) + 1
        for i in range(n + 1):
            x, y = x0 + (x1 - x0) * i / n, y0 + (y1 - y0) * i / n
            for d in range(width):
                self.dot(x + d, y, c)
                self.dot(x, y + d, c)

    def polygon(self, pts, c):
        """Even-odd scanline fill of the polygon given as (x, y) points."""
        ys = [p[1] for p in pts]
        for y in range(max(0, int(min(ys))), min(self.h, int(max(ys)) + 1)):
            yc, xs = y + 0.5, []
            for (xa, ya), (xb, yb) in zip(pts, pts[1:] + pts[:1]):
                if (ya <= yc) != (yb <= yc):
                    xs.append(xa + (yc - ya) * (xb - xa) / (yb - ya))
            xs.sort()
            for a, b in zip(xs[0::2], xs[1::2]):
                self.span(y, round(a), round(b), c)

    def ellipse(self, cx, cy, rx, ry, c):
        for y in range(max(0, int(cy - ry)), min(self.h, int(cy + ry) + 1)):
            t = 1 - ((y + 0.5 - cy) / ry) ** 2 if ry > 0 else -1
            if t >= 0:
                dx = rx * math.sqrt(t)
                self.span(y, round(cx - dx), round(cx + dx), c)

    def png(self):
        raw = b''.join(b'\0' + bytes(self.buf[y * self.w * 4:(y + 1) * self.w * 4]) for y in range(self.h))

        def chunk(kind, data):
            return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
        return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

    def gif(self):
        """GIF89a with a palette of the picture's colours (up to 255) and index 0 transparent where
        alpha is 0; the LZW stream sends every pixel as a literal 9-bit code (a clear code every
        254 codes keeps the code width fixed), which any decoder reads."""
        px = [bytes(self.buf[i:i + 4]) for i in range(0, len(self.buf), 4)]
        colours = sorted({p[:3] for p in px if p[3]})[:255]
        index = {c: i + 1 for i, c in enumerate(colours)}
        table = b'\0\0\0' + b''.join(colours) + b'\0\0\0' * (255 - len(colours))
        codes, bits, nbits = [], 0, 0
        for n, p in enumerate(px):
            if n % 254 == 0:
                codes.append(256)
            codes.append(index.get(p[:3], 0) if p[3] else 0)
        codes.append(257)
        data = bytearray()
        for c in codes:
            bits |= c << nbits
            nbits += 9
            while nbits >= 8:
                data.append(bits & 0xFF)
                bits >>= 8
                nbits -= 8
        if nbits:
            data.append(bits & 0xFF)
        blocks = b''.join(bytes([len(data[i:i + 255])]) + bytes(data[i:i + 255]) for i in range(0, len(data), 255))
        return (b'GIF89a' + struct.pack('<HHBBB', self.w, self.h, 0xF7, 0, 0) + table
                + b'\x21\xf9\x04\x01\0\0\0\0' + b'\x2c' + struct.pack('<HHHHB', 0, 0, self.w, self.h, 0)
                + b'\x08' + blocks + b'\0\x3b')


def rgb(hexcolour, alpha=255):
    return tuple(int(hexcolour[i:i + 2], 16) for i in (0, 2, 4)) + (alpha,)


def darker(c, f=0.8):
    return tuple(int(v * f) for v in c[:3]) + (c[3],)


class Frame:
    """Maps lat/lon into a w x h picture covering north/south/west/east (plain lat/lon grid)."""
    def __init__(self, w, h, north, south, west, east):
        self.w, self.h, self.n, self.s, self.west, self.e = w, h, north, south, west, east

    def xy(self, lat, lon):
        return ((lon - self.west) / (self.e - self.west) * self.w, (self.n - lat) / (self.n - self.s) * self.h)

    def graticule(self, r, step, c):
        v = math.ceil(self.west / step) * step
        while v < self.e:
            r.line(self.xy(self.n, v)[0], 0, self.xy(self.n, v)[0], self.h - 1, c)
            v += step
        v = math.ceil(self.s / step) * step
        while v < self.n:
            r.line(0, self.xy(v, self.west)[1], self.w - 1, self.xy(v, self.west)[1], c)
            v += step


def draw_airports(r, frame, airports, size):
    """Airport circles (blue when towered, magenta otherwise) and runway lines from their ends."""
    ends = {}
    for a in airports:
        if '-' in a['ident']:
            ends.setdefault((a['icao'], a['runway']), []).append(a)
    for (icao, rwy), pair in ends.items():
        if len(pair) == 2:
            (x0, y0), (x1, y1) = (frame.xy(float(p['lat']), float(p['lon'])) for p in pair)
            r.line(x0, y0, x1, y1, (40, 40, 40, 255), 2)
    for a in airports:
        if '-' not in a['ident']:
            x, y = frame.xy(float(a['lat']), float(a['lon']))
            colour = (30, 80, 200, 255) if a['atct'] == '1' else (170, 40, 140, 255)
            r.ellipse(x, y, size, size, colour)
            r.ellipse(x, y, size * 0.5, size * 0.5, (255, 255, 255, 255))


def chart_panel(frame, colour, airports, size=4, tint=False):
    """A chart panel; tint shades every other panel so the grid of panels shows."""
    r = Raster(frame.w, frame.h, darker(rgb(colour), 0.95) if tint else rgb(colour))
    frame.graticule(r, 0.05 if frame.e - frame.west < 0.6 else 0.25, darker(rgb(colour)))
    r.line(0, 0, frame.w - 1, 0, darker(rgb(colour), 0.6))
    r.line(0, 0, 0, frame.h - 1, darker(rgb(colour), 0.6))
    draw_airports(r, frame, airports, size)
    return r.png()


def plate_page(georef=None, airports=()):
    """A white plate page with a grid; with a Charts row, the airport's runways are drawn where the
    georeference puts them."""
    w, h = 425, 550
    r = Raster(w, h, (255, 255, 255, 255))
    for x in range(0, w, 25):
        r.line(x, 0, x, h - 1, (225, 225, 225, 255))
    for y in range(0, h, 25):
        r.line(0, y, w - 1, y, (225, 225, 225, 255))
    r.line(10, 10, w - 11, 10, (0, 0, 0, 255), 2)
    r.line(10, h - 11, w - 11, h - 11, (0, 0, 0, 255), 2)
    r.line(10, 10, 10, h - 11, (0, 0, 0, 255), 2)
    r.line(w - 11, 10, w - 11, h - 11, (0, 0, 0, 255), 2)
    if georef:
        g = {k: float(v) for k, v in georef.items() if k != 'File_Name'}
        sx = (g['X2'] - g['X1']) * w / (g['Long2'] - g['Long1']) if g['Long2'] != g['Long1'] else 0
        sy = (g['Y2'] - g['Y1']) * h / (g['Lat2'] - g['Lat1'])
        if sx == 0:
            sx = -sy * math.cos(math.radians(g['Lat1']))

        class GeoFrame:
            def xy(self, lat, lon):
                return g['X1'] * w + (lon - g['Long1']) * sx, g['Y1'] * h + (lat - g['Lat1']) * sy
        draw_airports(r, GeoFrame(), airports, 5)
    return r.png()


def fpk(entries):
    """File pack as org.syvarel.filepack.NewFilePack writes it: big-endian header (magic, count,
    record length), one record per entry sorted by name (name length, size, offset, name), data."""
    entries = sorted(entries)
    rec = max(len(n) for n, _ in entries) + 16
    rec = (rec + 15) // 16 * 16
    pos = (1 + len(entries)) * rec
    head = struct.pack('>Iii', 0x12AB89EF, len(entries), rec).ljust(rec, b'\0')
    records, data = [], []
    for name, body in entries:
        records.append((struct.pack('>iiq', len(name), len(body), pos) + name.encode()).ljust(rec, b'\0'))
        data.append(body)
        pos += len(body)
    return head + b''.join(records) + b''.join(data)


# ---------------------------------------------------------------- helpers
def read_csv(*path):
    with open(os.path.join(SRC, *path), newline='') as f:
        return list(csv.DictReader(f))


def put(out, rel, body):
    p = os.path.join(out, 'www', rel)
    os.makedirs(os.path.dirname(p), exist_ok=True)
    with open(p, 'wb') as f:
        f.write(body)
    return hashlib.sha1(body).hexdigest()


def frange(a, b, step):
    return int(math.ceil(round((b - a) / step, 6)))


# ---------------------------------------------------------------- charts
def build_charts(out, airports):
    """Panels, FPK packs, panelsigs/panelfpksigs rows and the map.xml text."""
    panelsigs, fpksigs, maps = [], [], {}
    charts, made = read_csv('db', 'charts.csv'), {}
    for c in charts:
        n, s, w, e, deg, scale = (float(c[k]) for k in ('north', 'south', 'west', 'east', 'panel_deg', 'scale'))
        scale, mx, my, mode = int(scale), frange(w, e, deg), frange(s, n, deg), c['mode']
        stem = c['name'].replace(' ', '_') + ('' if scale == 1 else '_%d' % scale)
        base = '/ss/charts/%s/%s' % (c['type'], stem)
        attrs = {'name': c['name'], 'scale': str(scale), 'dir': c['type']}
        panels = []
        if mode == 'radar':
            attrs['url'] = DS_URL + '/ss/maps/radar/CONUS/0/nexrad-%d_%d.gif'
        else:
            for y in range(my):
                for x in range(mx):
                    frame = Frame(PANEL, PANEL, n - y * deg, n - (y + 1) * deg, w + x * deg, w + (x + 1) * deg)
                    body = chart_panel(frame, c['color'], airports, 4 if scale == 1 else 2, (x + y) % 2 == 1)
                    sig = hashlib.sha1(body).hexdigest()[:8]
                    key = '%s-%d_%d' % (stem, y, x)
                    rel = '%s-%d_%d%s.png' % (base, y, x, '' if mode == 'plain' else '-' + sig)
                    put(out, rel.lstrip('/'), body)
                    panels.append((x, y, sig, key, body))
                    made.setdefault((c['type'], c['name'], scale), {})[(x, y)] = (sig, key, body)
                    panelsigs.append({'name': c['name'], 'scale': scale, 'x': x, 'y': y, 'sig': sig, 'key': key})
            attrs['url'] = DS_URL + base + ('-%d_%d.png' if mode == 'plain' else '-%d_%d-%s.png')
        if mode == 'fpk':
            attrs['fpkUrl'] = DS_URL + '/ss/charts/%s/fpk/%s-%%d_%%d-%%s.fpk' % (c['type'], stem)
            for x, y, sig, key, body in panels:
                entries = [('%s-%s.png' % (key, sig), body)]
                for (t, nm, fs), made_panels in made.items():
                    if t == c['type'] and nm == c['name'] and fs < scale:
                        for (fx, fy), (fsig, fkey, fbody) in made_panels.items():
                            if fx * fs // scale == x and fy * fs // scale == y:
                                entries.append(('%s-%s.png' % (fkey, fsig), fbody))
                psha = put(out, 'ss/charts/%s/fpk/%s-%d_%d-%s.fpk' % (c['type'], stem, y, x, sig), fpk(entries))
                fpksigs.append({'name': c['name'], 'scale': scale, 'x': x, 'y': y, 'sig': psha[:8]})
        xml = ['  <chart %s>' % ' '.join('%s="%s"' % kv for kv in attrs.items()),
               '   <bounds north="%s" south="%s" east="%s" west="%s"/>' % (n, s, e, w),
               '   <panels width="%d" height="%d" x="%d" y="%d" latDegrees="%s" lonDegrees="%s"/>' % (PANEL, PANEL, mx, my, deg, deg)]
        xml += ['   <panel x="%d" y="%d" sha="%s"/>' % (x, y, sig) for x, y, sig, _, _ in panels if mode != 'plain']
        xml += ['   <suggestion north="%s" south="%s" east="%s" west="%s"/>' % (n, s, e, w), '  </chart>']
        maps.setdefault(c['type'], []).extend(xml)
    text = ['<?xml version="1.0" encoding="UTF-8"?>', '<maps>']
    for t, xml in maps.items():
        sigs = any(c['mode'] in ('sigs', 'fpk') for c in charts if c['type'] == t)
        text += [' <map type="%s"%s>' % (t, ' usessigs="true"' if sigs else '')] + xml + [' </map>']
    return panelsigs, fpksigs, '\n'.join(text + ['</maps>', ''])


# ---------------------------------------------------------------- plates
def build_plates(out, cycle, airports, georefs):
    """Plate pages (single downloads) and per-state packs; platesigs and platecounts rows."""
    procs, afds = read_csv('db', 'procedures.csv'), read_csv('db', 'afd.csv')
    packs, counts, sigs = {}, [], []
    for kind, rows, doc_key, sub, ext in (('iap', procs, 'document', '', '.PNG'), ('afd', afds, 'pdf', 'afd/', '.png')):
        done = set()
        for row in rows:
            doc = row[doc_key].replace('{cycle}', cycle)
            if doc in done:
                continue
            done.add(doc)
            pages = int(row.get('pages') or 1)
            png_name = doc[:-4] + ext
            names = [png_name] if pages <= 1 else ['%s-%d%s' % (png_name[:-4], i, ext) for i in range(1, pages + 1)]
            if pages > 1:
                counts.append({'document': doc, 'max': pages})
            grname = png_name.split('/')[-1].upper()
            here = [a for a in airports if a['icao'] == row.get('ident', row.get('icao'))]
            for name in names:
                body = plate_page(georefs.get(grname), here)
                put(out, 'ss/charts/charts/' + sub + name, body)
                packs.setdefault((row['state'], kind), []).append((name, body))
    for (state, kind), entries in packs.items():
        rel = 'ss/charts/fpk/%s-%s.fpk' % (state, kind)
        sha = put(out, rel, fpk(entries))
        sigs.append({'state': state, 'type': kind, 'url': DS_URL + '/' + rel, 'sig': sha,
                     'path': ('d-tpp/' if kind == 'iap' else 'afd/') + '%s-%s.fpk' % (state, kind)})
    return procs, afds, sigs, counts


# ---------------------------------------------------------------- databases
def fill(db, table, rows, values=None):
    cols = [r[1] for r in db.execute('PRAGMA table_info("%s")' % table)]
    if not cols:
        return
    for row in rows:
        use = [c for c in cols if c in row]
        vals = [values(c, row[c]) if values else row[c] for c in use]
        db.execute('INSERT INTO "%s" (%s) VALUES (%s)' % (table, ','.join('"%s"' % c for c in use),
                   ','.join('?' * len(use))), vals)


def build_db(path, schema, tables):
    if os.path.exists(path):
        os.remove(path)
    db = sqlite3.connect(path)
    with open(schema) as f:
        db.executescript(f.read())
    for table, rows, values in tables:
        fill(db, table, rows, values)
    db.commit()
    db.execute('VACUUM')
    db.close()
    with open(path, 'rb') as f:
        return gzip.compress(f.read(), 9, mtime=0)


def build(out):
    today = datetime.datetime.now(datetime.timezone.utc).date()
    cycle, expires = today.strftime('%y%m'), (today + datetime.timedelta(days=45)).isoformat()
    now = int(datetime.datetime.now(datetime.timezone.utc).timestamp())
    if os.path.isdir(os.path.join(out, 'www')):
        shutil.rmtree(os.path.join(out, 'www'))
    airports = read_csv('db', 'airports.csv')
    for a in airports:
        a['lonlen'] = '%.1f' % (111320 * math.cos(math.radians(float(a['lat']))))
    georefs = {g['File_Name'].upper(): g for g in read_csv('db', 'Charts.csv')}
    panelsigs, fpksigs, mapxml = build_charts(out, airports)
    procs, afds, platesigs, counts = build_plates(out, cycle, airports, georefs)
    with open(os.path.join(out, 'map.xml'), 'w') as f:
        f.write(mapxml)
    common = [(t, read_csv('db', t + '.csv'), None) for t in
              ('freqs', 'comnotes', 'remarks', 'fixes', 'aliases', 'routes', 'obstacles', 'sua')]
    common += [('airports', airports, None), ('afd', afds, None), ('platesigs', platesigs, None),
               ('platecounts', counts, None), ('panelsigs', panelsigs, None), ('panelfpksigs', fpksigs, None),
               ('xmlblobs', [{'name': 'map.xml', 'contents': mapxml}], None),
               ('procedures', procs, lambda c, v: v.replace('{cycle}', cycle))]
    info = read_csv('db', 'info.csv')
    schema = os.path.join(HERE, 'airports_schema.sql')
    for geo, sub in (('0', 'ss'), ('1', 'ssgeo')):
        extra = [('info', info, lambda c, v: v.replace('{expires}', expires).replace('{cycle}', cycle).replace('{geo}', geo))]
        if geo == '1':
            extra.append(('Charts', list(georefs.values()), None))
        gz = build_db(os.path.join(out, 'airports-%s.db' % sub), schema, common + extra)
        put(out, sub + '/airports.db.gz', gz)
        put(out, sub + '/test-airports.db.gz', gz)
    fuel = lambda c, v: str(now - 86400 * int(v[10:-1])) if v.startswith('{days_ago:') else v
    put(out, 'ss/fbofuel.db.gz', build_db(os.path.join(out, 'fbofuel.db'), os.path.join(HERE, 'fbofuel_schema.sql'),
        [('fboinfo', read_csv('fbofuel', 'fboinfo.csv'), None), ('fuelinfo', read_csv('fbofuel', 'fuelinfo.csv'), fuel)]))
    with open(os.path.join(out, 'built.stamp'), 'w') as f:
        f.write(stamp())


def stamp():
    """Changes when a source file changes or a new month (data cycle) begins."""
    h = hashlib.sha1(datetime.datetime.now(datetime.timezone.utc).strftime('%y%m').encode())
    for d, _, files in sorted(os.walk(SRC)):
        for n in sorted(files):
            with open(os.path.join(d, n), 'rb') as f:
                h.update(n.encode() + f.read())
    for n in ('airports_schema.sql', 'fbofuel_schema.sql', 'builddata.py'):
        with open(os.path.join(HERE, n), 'rb') as f:
            h.update(f.read())
    return h.hexdigest()


def ensure(out):
    """Builds into out unless an up-to-date build is there."""
    try:
        with open(os.path.join(out, 'built.stamp')) as f:
            if f.read() == stamp():
                return
    except OSError:
        pass
    os.makedirs(out, exist_ok=True)
    build(out)


if __name__ == '__main__':
    ensure(sys.argv[1] if len(sys.argv) > 1 else os.path.join(HERE, '..', '..', 'target', 'stub-data'))
