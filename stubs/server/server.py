#!/usr/bin/env python3
"""Stand-in for the app's web API server and its image resize service (not the real server).

Start:  python3 stubs/server/server.py [--port 8765] [--host 127.0.0.1]

The API lives under /api/ (R.string._base_url), the resize query under /manicure/
(R.string._manicure_url), images under /images/, stream and subtitle files under /media/.
Its catalogue is catalogue.json beside this file; everything else (accounts, sessions,
favorites, payments, coupons, events, push keys) is kept in memory. Passwords are hashed as the
app does it, md5(_password_salt + password), with the salt read from src/main/res/values/server.xml.

SMS, mail and the SMS operator's payments are not here. Messages the server would send go to an
outbox; only a test's own call marks something paid or adds a coupon:
  GET  /_test/outbox[?to=ADDRESS]                    messages sent (passwords, codes)
  GET  /_test/events                                 events logged through log/event
  POST /_test/pay     user=ID [package=ID | variation=ID] [days=N]   the operator's payment
  POST /_test/coupon  code=CODE package=ID [days=N]   adds a coupon
  POST /_test/provider token=T [name=N] [email=E]     in Facebook's or Google's place: whose sign-in T is
  POST /_test/reset                                   forgets all state, reloads the catalogue
"""
import argparse, hashlib, json, os, random, re, secrets, string, threading, time
import urllib.parse
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
SETTINGS = os.path.join(HERE, '..', '..', 'src', 'main', 'res', 'values', 'server.xml')
PHONE = re.compile(r'^((00|\+)?381|0)(6\d{7,8})$')
EMAIL = re.compile(r'^[^@\s]+@[^@\s]+\.[^@\s]+$')
LOCK = threading.RLock()
SECRET = secrets.token_hex(8)  # signs stream links of one server run
SALT = next(e.text or '' for e in ET.parse(SETTINGS).getroot().iter('string')
            if e.get('name') == '_password_salt')


def md5(s):
    return hashlib.md5(s.encode('utf-8')).hexdigest()


def phone(s):
    """Serbian mobile number in any accepted form -> 3816..., else None."""
    m = PHONE.match(re.sub(r'[\s/-]', '', s or ''))
    return '381' + m.group(3) if m else None


def stamp(t):
    return time.strftime('%Y-%m-%d %H:%M:%S', time.localtime(t))


def num(s, default=0):
    try:
        return int(s)
    except (TypeError, ValueError):
        return default


class State:
    def __init__(self):
        with open(os.path.join(HERE, 'catalogue.json'), encoding='utf-8') as f:
            self.cat = json.load(f)
        self.movies = {m['id']: m for m in self.cat['movies']}
        self.genres = {g['id']: g for g in self.cat['genres']}
        self.packages = {p['id']: p for p in self.cat['packages']}
        self.variations = {v['id']: v for s in self.cat['subscriptions'] for v in s['variations']}
        self.users, self.sessions, self.outbox, self.grants = {}, {}, [], []
        self.coupons, self.pending, self.events, self.push = {}, set(), [], {}
        self.providers = {}


S = State()


def send(to, via, text, **values):
    S.outbox.append(dict(to=to, via=via, text=text, time=stamp(time.time()), **values))


def new_password():
    return ''.join(random.choice(string.ascii_lowercase + string.digits) for _ in range(8))


def find_user(ident):
    ident = (ident or '').strip().lower()
    mob = phone(ident)
    for u in S.users.values():
        if ident and ident in (u['username'].lower(), u['email'].lower()) or mob and mob == u['mobile']:
            return u
    return None


def profile(u):
    return {k: u[k] for k in ('username', 'name', 'surname', 'email', 'city', 'address', 'mobile',
                              'mobile_unverified')}


# ---- rights -------------------------------------------------------------------------------------

def grants(u, kind):
    now = time.time()
    return [g for g in S.grants if u and g['user'] == u['id'] and g['kind'] == kind and g['until'] > now]


def watchable(u, m):
    if not m['is_available']:
        return False
    return m['is_free'] or bool(grants(u, 'subscription')) or any(
        m['id'] in S.packages[g['id']]['movies'] for g in grants(u, 'package'))


def purchased_until(u, pid):
    until = [g['until'] for g in grants(u, 'package') if g['id'] == pid]
    return stamp(max(until)) if until else ''


def pay(u, kind, item, days):
    start = max([g['until'] for g in grants(u, kind) if g['id'] == item] + [time.time()])
    S.grants.append(dict(user=u['id'], kind=kind, id=item, until=start + days * 86400))
    S.pending.discard((u['id'], kind, item))


def plays(m):
    return m.get('views', 0) + sum(1 for e in S.events if e.get('model') == 'Movie'
                                   and str(e.get('foreign_key')) == str(m['id']) and e.get('action') == 'playing')


# ---- records ------------------------------------------------------------------------------------

class Req:
    def __init__(self, host, form, token):
        self.host, self.form, self.token = host, form, token
        self.user = S.users.get(S.sessions.get(token)) if token else None
        if not token:  # no session key: the stored identification and password hash
            u = find_user(form.get('identification'))
            if u and form.get('password') and form['password'] == u['password']:
                self.user = u

    def f(self, key):
        return self.form.get(key, '')

    def url(self, path):
        return self.host + path if path else ''


def movie(r, m):
    u, mid = r.user, m['id']
    rec = {k: m.get(k, '') for k in ('title', 'eng_title', 'year', 'imdb_rating', 'director', 'actors',
                                     'description', 'audio', 'subtitle', 'additional_info', 'awards')}
    rec.update({k: m[k] for k in ('sms_number', 'rent_sms_code', 'buy_sms_code', 'buy_price', 'sms_prices') if k in m})
    titles = [S.genres[g]['title'] for g in m['genres']] + ['', '', '']
    ok = watchable(u, m)
    key = '' if m['is_free'] or not u else '?user=%d&key=%s' % (u['id'], md5('%s:%d:%d' % (SECRET, u['id'], mid)))
    rec.update(id=mid, length=m['length'], award_icon_id=m.get('award_icon_id', 0),
               genre1=titles[0], genre2=titles[1], genre3=titles[2],
               image=r.url('images/placeholder.png'), landscape_image=r.url('images/placeholder.png'),
               is_free=m['is_free'], is_available=m['is_available'], is_watchable=ok,
               is_favorite=bool(u) and mid in u['favorites'],
               streams=[{'res': x, 'url': r.url('media/%d/%d.mp4%s' % (mid, x, key))} for x in m['streams']] if ok else [],
               trailers=[{'res': x, 'url': r.url('media/%d/trailer_%d.mp4' % (mid, x))} for x in m['trailers']],
               subtitles=[{'name': S.cat['languages'][l], 'locale': l, 'url': r.url('media/%d/%s.vtt' % (mid, l))}
                          for l in m['subtitles']],
               share_url=r.url('movie/%s_%d' % (re.sub(r'\W+', '-', m['eng_title'].lower()).strip('-'), mid)))
    return rec


def genre(r, g):
    return dict(id=g['id'], title=g['title'], icon=r.url(g['icon']), image=r.url(g['image']))


def package(r, p):
    rec = {k: p[k] for k in ('id', 'title', 'description', 'price', 'sms_number', 'buy_sms_code',
                             'buy_sms_number', 'sms_prices')}
    rec.update(image=r.url(p['image']), purchased_until=purchased_until(r.user, p['id']),
               movies=[movie(r, S.movies[i]) for i in p['movies']])
    return rec


def movies(r, ms, paged=True):
    if paged:
        ids = {num(x, None) for x in r.f('ids').split(',') if x.strip()}
        ms = [m for m in ms if m['id'] not in ids] if ids else ms[max(num(r.f('offset')), 0):]
        ms = ms[:S.cat['page_size']]
    return {'movies': [movie(r, m) for m in ms]}


def available():
    return [m for m in S.cat['movies'] if m['is_available']]


def by_popularity():
    return sorted(available(), key=lambda m: -plays(m))


def by_date():
    return sorted(available(), key=lambda m: m['added'], reverse=True)


def matching(term):
    term = term.strip().lower()
    return [m for m in S.cat['movies'] if term and term in ' '.join(
        (m['title'], m['eng_title'], m['director'], m['actors'])).lower()]


def library(r):
    return [m for m in S.cat['movies'] if not m['is_free'] and watchable(r.user, m)]


# ---- endpoints ----------------------------------------------------------------------------------

def home(r):
    return dict(genres=[genre(r, g) for g in S.cat['genres']],
                categories=[dict(id=c['id'], title=c['title'], icon=r.url(c['icon'])) for c in S.cat['categories']],
                wall_port=r.url(S.cat['wall_port']), wall_land=r.url(S.cat['wall_land']),
                top10=movies(r, by_popularity()[:10], False)['movies'], latest=movies(r, by_date())['movies'],
                slider=[dict({k: r.url(s[k]) for k in ('image', 'customVignette') if k in s}, vignette=s['vignette'],
                             movies=[movie(r, S.movies[i]) for i in s['movies']],
                             packages=[package(r, S.packages[i]) for i in s['packages']]) for s in S.cat['slider']],
                terms=S.cat['terms'])


def login(r):
    u = find_user(r.f('identification'))
    if not u or r.f('password') != u['password']:
        return dict(success=False, token='', message='Pogrešno korisničko ime ili lozinka.')
    token = secrets.token_hex(16)
    S.sessions[token] = u['id']
    return dict(success=True, token=token, profile=profile(u), message='')


def social_login(r):
    # The provider's token can't be checked without the provider, which isn't here: a test tells
    # in its place whose sign-in a token is (/_test/provider). Any other token is refused.
    who = S.providers.get(r.f('token'))
    if not who:
        return dict(success=False, token='', profile={}, error='Prijava preko ovog servisa nije dostupna.')
    u = find_user(who['email'] or who['name'])
    if not u:
        uid = len(S.users) + 1
        u = S.users[uid] = dict(id=uid, username=who['email'] or who['name'], email=who['email'], mobile='',
                                mobile_unverified='', name=who['name'], surname='', city='', address='',
                                password='', favorites=[], code=None)
    token = secrets.token_hex(16)
    S.sessions[token] = u['id']
    return dict(success=True, token=token, profile=profile(u), error='')


def logout(r):
    if r.user:
        for t in [t for t, uid in S.sessions.items() if uid == r.user['id'] and (r.f('all') == '1' or t == r.token)]:
            del S.sessions[t]
    return dict(success=True)


def register(r):
    ident = r.f('identification').strip()
    mob = phone(ident)
    if not mob and not EMAIL.match(ident):
        return dict(success=False, error='Unesite ispravnu e-mail adresu ili broj mobilnog telefona.')
    if find_user(ident):
        return dict(success=False, error='Nalog sa ovim podacima već postoji.')
    password, uid = new_password(), len(S.users) + 1
    S.users[uid] = dict(id=uid, username=ident, email='' if mob else ident, mobile=mob or '', mobile_unverified='',
                        name='', surname='', city='', address='', password=md5(SALT + password), favorites=[], code=None)
    send(mob or ident, 'sms' if mob else 'mail', 'Vaša lozinka: ' + password, password=password)
    return dict(success=True, error='', message='Uskoro ćete dobiti pristupne podatke.')


def recovery(r):
    ident = r.f('identification').strip()
    u = find_user(ident)
    if not u:
        return dict(message='Nalog nije pronađen.')
    password = new_password()
    u['password'] = md5(SALT + password)
    mob = phone(ident)
    send(mob or u['email'], 'sms' if mob else 'mail', 'Vaša nova lozinka: ' + password, password=password)
    return dict(success=True, message='Nova lozinka je poslata.')


def password_change(r):
    if not r.user:
        return dict(message='Prijavite se.')
    if not re.match(r'^[0-9a-f]{32}$', r.f('new_password')):
        return dict(message='Neispravna lozinka.')
    r.user['password'] = r.f('new_password')
    return dict(success=True, message='Lozinka je promenjena.')


def send_code(u):
    u['code'] = '%04d' % random.randrange(10000)
    send(u['mobile_unverified'] or u['mobile'], 'sms', 'Kod za potvrdu: ' + u['code'], code=u['code'])


def update(r):
    u = r.user
    if not u:
        return dict(profile=dict(message='Prijavite se.'))
    typed = r.f('mobile').strip()
    mob = phone(typed) if typed else ''
    if mob is None:
        return dict(profile=dict(message='Neispravan broj mobilnog telefona.'))
    other = find_user(r.f('email'))
    if r.f('email') and other and other is not u:
        return dict(profile=dict(message='E-mail adresa je već u upotrebi.'))
    for k in ('name', 'surname', 'email', 'city', 'address'):
        if k in r.form:
            u[k] = r.form[k].strip()
    triggered = bool(mob) and mob != u['mobile']
    if triggered:
        u['mobile'], u['mobile_unverified'] = '', mob
        send_code(u)
    elif not mob:
        u['mobile'] = u['mobile_unverified'] = ''
    rec = dict(profile(u), success=True)
    if triggered:
        rec['verification_triggered'] = True
    return dict(profile=rec)


def verification_request(r):
    u = r.user
    if not u or not (u['mobile_unverified'] or u['mobile']):
        return dict(success=False, message='Nema broja za potvrdu.')
    send_code(u)
    return dict(success=True, message='')


def verification_confirm(r):
    u = r.user
    if not u or not u['code'] or r.f('code').strip() != u['code']:
        return dict(success=False, message='Kod nije ispravan.')
    u['mobile'], u['mobile_unverified'], u['code'] = u['mobile_unverified'] or u['mobile'], '', None
    return dict(success=True, message='Broj je potvrđen.')


def details(r):
    m = S.movies.get(num(r.f('id')))
    return dict(movie=movie(r, m)) if m else dict(success=False, message='Film nije pronađen.')


def recommended(r):
    m = S.movies.get(num(r.f('id')))
    if not m:
        return dict(movies=[])
    near = [o for o in by_popularity() if o is not m and set(o['genres']) & set(m['genres'])]
    return movies(r, near[:6], False)


def set_favorite(r):
    u, m = r.user, S.movies.get(num(r.f('id')))
    if not u or not m:
        return dict(success=False, message='Prijavite se.' if not u else 'Film nije pronađen.')
    if m['id'] in u['favorites']:
        u['favorites'].remove(m['id'])
    if r.f('is_favorite') == 'true':
        u['favorites'].insert(0, m['id'])
    return dict(success=True, message='')


def redeem(r):
    c = S.coupons.get(r.f('coupon').strip())
    if not r.user:
        return dict(result=dict(success=False, message='Prijavite se.'))
    if not c:
        return dict(result=dict(success=False, message='Kupon ne postoji.'))
    if c['used_by']:
        return dict(result=dict(success=False, message='Kupon je već iskorišćen.'))
    c['used_by'] = r.user['id']
    pay(r.user, 'package', c['package'], c['days'])
    return dict(result=dict(success=True, message='Kupon je aktiviran.', package=package(r, S.packages[c['package']])))


def reserve(kind):
    def call(r):
        if not r.user:
            return dict(result=dict(success=False, message='Prijavite se.'))
        kind_ = kind or r.f('type')
        S.pending.add((r.user['id'], kind_, num(r.f('id'))))
        return dict(result=dict(success=True, purchase_type=kind_, purchase_id=num(r.f('id'))))
    return call


def cancel(r):
    key = (r.user and r.user['id'], r.f('type'), num(r.f('id')))
    found = key in S.pending
    S.pending.discard(key)
    return dict(result=dict(success=True, cancelled=found))


def subscriptions(r):
    return dict(subscriptions=[dict(id=s['id'], title=s['title'], description=s['description'], variations=[
        dict({k: v[k] for k in ('id', 'title', 'description', 'sms_number', 'sms_code')},
             prices=dict(sms=[dict(operator=o, price=p) for o, p in v['prices'].items()]))
        for v in s['variations']]) for s in S.cat['subscriptions']])


def subscribe(r):
    S.push[(r.user and r.user['id'], r.f('device_key'))] = r.f('registration_key')
    return dict(success=True)


def log_event(r):
    try:
        event = json.loads(r.f('event'))
    except ValueError:
        return dict(success=False, message='Neispravan događaj.')
    S.events.append(dict(event, user=r.user and r.user['id'], time=stamp(time.time())))
    return dict(success=True)


def paged(fn):
    return lambda r: movies(r, fn(r))


API = {
    'home': home, 'auth/login': login, 'auth/login-facebook': social_login, 'auth/login-google': social_login,
    'auth/logout': logout, 'auth/password_change': password_change, 'auth/recovery': recovery,
    'auth/register': register, 'auth/update': update,
    'auth/profile': lambda r: dict(profile=profile(r.user) if r.user else dict(success=False, message='Prijavite se.')),
    'verification/request': verification_request, 'verification/confirm': verification_confirm,
    'movies/top10': lambda r: movies(r, by_popularity()[:10], False),
    'movies/latest': paged(lambda r: by_date()), 'movies/popular': paged(lambda r: by_popularity()),
    'movies/upcoming': paged(lambda r: [m for m in S.cat['movies'] if not m['is_available']]),
    'movies/favorites': paged(lambda r: [S.movies[i] for i in r.user['favorites']] if r.user else []),
    'movies/library': paged(library), 'purchased': lambda r: movies(r, library(r), False),
    'movies/category': paged(lambda r: [S.movies[i] for c in S.cat['categories'] if c['id'] == num(r.f('id'))
                                        for i in c['movies']]),
    'movies/genre': paged(lambda r: [m for m in S.cat['movies'] if num(r.f('id')) in m['genres']]),
    'movies/search': paged(lambda r: matching(r.f('term'))),
    'movies/autocomplete': lambda r: movies(r, matching(r.f('term'))[:5], False),
    'movies/details': details, 'movies/recommended': recommended,
    'genres': lambda r: dict(genres=[genre(r, g) for g in S.cat['genres']]),
    'favorites/set': set_favorite, 'coupons/redeem': redeem, 'log/event': log_event,
    'subscriptions': subscriptions, 'subscribe': subscribe,
    'packages': lambda r: dict(packages=[package(r, p) for p in S.cat['packages']]),
    'package_movies': paged(lambda r: [S.movies[i] for i in S.packages.get(num(r.f('id')), {'movies': []})['movies']]),
    'purchase_movie': reserve(None), 'purchase_package': reserve('package'), 'purchase_cancel': cancel,
}


# ---- test-only calls: the operator's payment, coupons, the outbox ---------------------------------

def test_call(name, form):
    global S
    if name == 'reset':
        S = State()
        return dict(success=True)
    if name == 'outbox':
        to = form.get('to')
        return dict(messages=[m for m in S.outbox if not to or m['to'] in (to, phone(to))])
    if name == 'events':
        return dict(events=S.events)
    if name == 'provider':
        S.providers[form.get('token', '')] = dict(name=form.get('name', ''), email=form.get('email', ''))
        return dict(success=True)
    if name == 'coupon':
        if num(form.get('package')) not in S.packages or not form.get('code'):
            return dict(success=False, message='code and a known package are needed')
        S.coupons[form['code']] = dict(package=num(form['package']), days=num(form.get('days'), 30), used_by=None)
        return dict(success=True)
    if name == 'pay':
        u = find_user(form.get('user'))
        kind, item = ('package', form['package']) if 'package' in form else ('subscription', form.get('variation'))
        item = num(item)
        known = S.packages if kind == 'package' else S.variations
        if not u or item not in known:
            return dict(success=False, message='a known user and package or variation are needed')
        pay(u, kind, item, num(form.get('days'), known[item]['days']))
        return dict(success=True)
    return None


# ---- HTTP ---------------------------------------------------------------------------------------

def fake_mp4(size):
    head = b'\x00\x00\x00\x18ftypmp42\x00\x00\x00\x00mp42isom'
    return head + (size - len(head) - 8).to_bytes(4, 'big') + b'free' + bytes(size - len(head) - 8)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.route()

    do_POST = do_GET

    def route(self):
        url = urllib.parse.urlsplit(self.path)
        path = re.sub('/+', '/', url.path)
        form = dict(urllib.parse.parse_qsl(url.query, keep_blank_values=True))
        length = num(self.headers.get('Content-Length'))
        if length:
            form.update(urllib.parse.parse_qsl(self.rfile.read(length).decode('utf-8'), keep_blank_values=True))
        host = 'http://%s/' % (self.headers.get('Host') or '%s:%d' % self.server.server_address[:2])
        with LOCK:
            if path.startswith('/api/') and path[5:] in API:
                r = Req(host, form, (self.headers.get('AuthToken') or '').strip())
                res = dict(API[path[5:]](r), meta=dict(ip=self.client_address[0], error=''))
                return self.reply(200, json.dumps(res).encode('ascii'), 'application/json; charset=utf-8')
            if path.startswith('/_test/'):
                res = test_call(path[7:], form)
                if res is not None:
                    return self.reply(200, json.dumps(res).encode('utf-8'), 'application/json')
            media = re.match(r'^/media/(\d+)/(trailer_)?(\d+|[a-z]{2})\.(mp4|vtt)$', path)
            m = media and S.movies.get(int(media.group(1)))
            if m and media.group(4) == 'vtt' and media.group(3) in m['subtitles']:
                return self.reply(200, ('WEBVTT\n\n00:00:00.000 --> 00:00:02.000\n%s\n' % m['title']).encode('utf-8'), 'text/vtt')
            if m and media.group(4) == 'mp4':
                res = num(media.group(3))
                if media.group(2) and res in m['trailers'] or not media.group(2) and res in m['streams'] and (
                        watchable(None, m) or form.get('key') == md5('%s:%s:%d' % (SECRET, form.get('user'), m['id']))
                        and watchable(S.users.get(num(form.get('user'))), m)):
                    return self.reply(200, fake_mp4(4096), 'video/mp4')
                return self.reply(403, b'{"success":false,"message":"not paid"}', 'application/json')
        if path.startswith('/manicure/'):  # the resize service: the source image, unresized
            path = '/' + urllib.parse.urlsplit(form.get('src', '')).path.lstrip('/')
        file = os.path.normpath(os.path.join(HERE, path.lstrip('/')))
        if path.startswith('/images/') and file.startswith(os.path.join(HERE, 'images')) and os.path.isfile(file):
            with open(file, 'rb') as f:
                return self.reply(200, f.read(), 'image/png')
        self.reply(404, b'{"success":false,"message":"not found","meta":{"error":"not found"}}', 'application/json')

    def reply(self, status, body, kind):
        rng = re.match(r'bytes=(\d*)-(\d*)$', self.headers.get('Range') or '')
        if status == 200 and kind == 'video/mp4' and rng:
            start = num(rng.group(1))
            end = min(num(rng.group(2), len(body) - 1), len(body) - 1)
            self.send_response(206)
            self.send_header('Content-Range', 'bytes %d-%d/%d' % (start, end, len(body)))
            body = body[start:end + 1]
        else:
            self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        if kind == 'video/mp4':
            self.send_header('Accept-Ranges', 'bytes')
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, fmt, *args):
        pass


def main():
    ap = argparse.ArgumentParser(description=__doc__.split('\n')[0])
    ap.add_argument('--host', default='127.0.0.1')
    ap.add_argument('--port', type=int, default=8765)
    a = ap.parse_args()
    server = ThreadingHTTPServer((a.host, a.port), Handler)
    print('serving on http://%s:%d/api/' % (a.host, a.port), flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
