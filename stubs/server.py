#!/usr/bin/env python3
# Stand-in for the Ailati family server, for local runs and tests.
"""In-memory family server answering the app's Api.kt under /api/index.php/ (and /api/) and serving media under /uploads/.

Run: python3 stubs/server.py --port 8099   (--port 0 picks a free port; the first stdout line is "listening 127.0.0.1:PORT").
From an emulator point the app at http://10.0.2.2:PORT; on a phone use `adb reverse tcp:PORT tcp:PORT` and http://127.0.0.1:PORT.
State lives in memory only and is lost on exit. catalog.json (beside this file) is re-read when it changes.
"""
import argparse, base64, binascii, hashlib, hmac, json, os, re, secrets, sys, threading, time, traceback
from datetime import date, datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
sys.dont_write_bytecode = True  # keep stubs/ free of __pycache__
import media  # noqa: E402

LOCK, BOOT = threading.RLock(), secrets.token_hex(3)
OPT = argparse.Namespace(min_version=1, port=0)
FAMILY_WORDS = {'mum', 'dad', 'grandma', 'grandpa'}  # En.render: no "the " before these

def iso(t=None): return (t or datetime.now()).replace(microsecond=0).isoformat()
def sha256(b): return hashlib.sha256(b).hexdigest()
def norm(t): return re.sub(r'\s+', ' ', t.strip())
def log(*a): print('[ailati-stub]', *a, file=sys.stderr, flush=True)

class ApiError(Exception):
    def __init__(self, status, code, message):
        super().__init__(message)
        self.status, self.code, self.message = status, code, message

def need(cond, status, code, message):
    if not cond:
        raise ApiError(status, code, message)

def hash_secret(s, iters=60000):
    """The app's Kiosk.verifyPin format: pbkdf2_sha256$iters$saltB64$hashB64 (also used for passwords)."""
    salt = secrets.token_bytes(16)
    dk = hashlib.pbkdf2_hmac('sha256', s.encode(), salt, iters)
    return 'pbkdf2_sha256$%d$%s$%s' % (iters, base64.b64encode(salt).decode(), base64.b64encode(dk).decode())

def check_secret(s, stored):
    try:
        _, it, salt, h = stored.split('$')
        return hmac.compare_digest(hashlib.pbkdf2_hmac('sha256', s.encode(), base64.b64decode(salt), int(it)), base64.b64decode(h))
    except (ValueError, AttributeError, binascii.Error):
        return False

# ------------------------------------------------------------------ files and media records (memory)

FILES, _mid = {}, [100000]  # path -> (bytes, content type)
CTYPES = dict(png='image/png', jpg='image/jpeg', webp='image/webp', wav='audio/wav', m4a='audio/mp4', mp4='video/mp4', zip='application/zip')

def put_file(path, blob, kind, duration_ms=None, mid=None):
    """Stores a file; returns its Media record (the url is added per request, from the Host header)."""
    FILES[path] = (blob, CTYPES.get(path.rsplit('.', 1)[-1], 'application/octet-stream'))
    if mid is None:
        _mid[0] += 1
        mid = _mid[0]
    return {'id': mid, 'path': path, 'kind': kind, 'size': len(blob), 'checksum': sha256(blob), 'duration_ms': duration_ms}

def media_json(m, base):
    if not m:
        return None
    out = dict(id=m['id'], url=base + m['path'], kind=m['kind'], size=m['size'], checksum=m['checksum'])
    return dict(out, duration_ms=m['duration_ms']) if m.get('duration_ms') else out

def drop_file(m):
    if m:
        FILES.pop(m['path'], None)

def generate(spec):
    """catalog.json media spec -> (extension, kind, bytes, duration_ms)."""
    if 'png' in spec: return 'png', 'image', media.solid(spec['png']), None
    if 'quad' in spec: return 'png', 'image', media.quad(spec['quad']), None
    if 'lineart' in spec: return 'png', 'image', media.lineart(), None
    if 'tone' in spec: return 'wav', 'audio', media.wav(*spec['tone']), spec['tone'][1]
    if 'video' in spec: return 'mp4', 'video', media.mp4(spec['video']), len(spec['video']) * 1000
    if 'html5' in spec: return 'zip', 'zip', media.html5_zip(spec['html5']), None
    raise ValueError('unknown media spec %r' % spec)

# ------------------------------------------------------------------ seed catalog

class Seed:
    """catalog.json and its generated media. Re-read when the file changes; a changed content gets a new stamp, so
    `since` deltas carry it. `since` is "<boot>:<seq>"; one from another server run gets the full catalog."""

    def __init__(self, path):
        self.path, self.mtime, self.stamps, self.seq, self.cache = path, None, {}, 0, {}
        self.reload()

    def reload(self):
        mtime = os.path.getmtime(self.path)
        if mtime == self.mtime:
            return
        with open(self.path, encoding='utf-8') as f:
            d = json.load(f)
        self.media = {}
        for name, spec in d['media'].items():
            key = json.dumps(spec, sort_keys=True)
            ext, kind, blob, dur = self.cache.get(key) or self.cache.setdefault(key, generate(spec))
            self.media[name] = put_file('/uploads/catalog/%s.%s' % (name, ext), blob, kind, dur, spec['id'])
        self.d, self.mtime, self.seq = d, mtime, self.seq + 1
        self.build_english(d['english'])
        for c in d['contents']:
            h = sha256(json.dumps(self.res(c, ''), sort_keys=True).encode())
            if self.stamps.get(c['id'], ('',))[0] != h:
                self.stamps[c['id']] = (h, self.seq, iso())
        log('catalog loaded: %d contents, %d media, %d english clips' % (len(d['contents']), len(self.media), len(self.en['clips'])))

    def res(self, x, base, refs=None):
        """'@name' -> its Media object; with refs (game config) -> the media id, the Media being collected into refs."""
        if isinstance(x, str) and x.startswith('@') and x[1:] in self.media:
            m = media_json(self.media[x[1:]], base)
            if refs is None:
                return m
            refs[str(m['id'])] = m
            return m['id']
        if isinstance(x, dict):
            return {k: self.res(v, base, refs) for k, v in x.items()}
        return [self.res(v, base, refs) for v in x] if isinstance(x, list) else x

    def build_english(self, en):
        """A clip (key sha1("en|text"), as En.clip) for every English line En.render can produce, plus words and phrases."""
        stations = {s['id']: s for s in en['stations']}
        def render(parts, w):
            st = stations.get(w.get('station_id', 0)) or {}
            intro = next((x for x in (w.get('intro_ar'), st.get('intro_ar')) if x and x.strip()), 'هذا')
            the = '' if w.get('kind', 'noun') in ('colour', 'number') or w['en'].lower() in FAMILY_WORDS else 'the '
            for p in parts:
                if '{anchor}' in p['text'] and not (w.get('anchor_ar') or '').strip():
                    continue
                t = norm(p['text'].replace('{ar}', w['ar']).replace('{en}', w['en']).replace('{intro}', intro)
                         .replace('{anchor}', w.get('anchor_ar') or '').replace('{sentence}', w.get('sentence', '')).replace('{the}', the))
                if t and p.get('lang', 'ar') == 'en':
                    yield t
        texts = {norm(p['en']) for p in en['phrases']}
        for w in en['words'] + [{'en': '', 'ar': ''}]:  # the blank word is En.renderPlain
            texts |= {norm(x) for x in (w['en'], w.get('sentence', '')) if x.strip()}
            for tpl in en['templates']:
                texts |= set(render(tpl['parts'], w))
        clips = []
        for i, t in enumerate(sorted(texts)):
            h, ms = hashlib.sha1(('en|' + t).encode()).hexdigest(), min(2000, 400 + 40 * len(t))
            self.media['clip:' + h] = put_file('/uploads/en/%s.wav' % h[:16], media.wav(300 + int(h[:4], 16) % 500, ms), 'audio', ms, 5000 + i)
            clips.append({'h': h, 'm': '@clip:' + h})
        self.en = dict(en, clips=clips)
        self.en_v = sha256(json.dumps(self.res(self.en, ''), sort_keys=True).encode())[:12]

    def english(self, base, v):
        self.reload()
        return {'v': self.en_v, 'unchanged': True} if v == self.en_v else dict(self.res(self.en, base), v=self.en_v, unchanged=False)

    def catalog(self, base, since, stages):
        self.reload()
        d = self.d
        stages = stages or {s['id'] for s in d['stages']}
        on = lambda ids: bool(set(ids or []) & stages)
        contents = sorted((c for c in d['contents'] if on(c.get('stages'))), key=lambda c: (c.get('sort', 0), c['id']))
        alive = [c['id'] for c in contents]
        boot, _, seq = (since or '').partition(':')
        full = not since or boot != BOOT or not seq.isdigit()
        out = []
        for c in contents:
            if not full and self.stamps[c['id']][1] <= int(seq):
                continue
            x, g = self.res({k: v for k, v in c.items() if k != 'game'}, base), c.get('game')
            x['updated_at'] = self.stamps[c['id']][2]
            if g:
                refs = {}
                x['game'] = dict(template=g.get('template'), levels=g.get('levels', 1), config=self.res(g.get('config', {}), base, refs),
                                 package=self.res(g.get('package'), base), media=refs)
            out.append(x)
        monday = date.today() - timedelta(days=date.today().weekday())
        return dict(self.res({k: d.get(k, []) for k in ('sections', 'content_types', 'skills', 'topics', 'game_templates', 'stickers',
                                                        'dandoon_messages', 'speech')}, base),
                    next_since='%s:%d' % (BOOT, self.seq), full=full, stage_ids=sorted(stages), contents=out, all_content_ids=alive,
                    quizzes=self.res([q for q in d['quizzes'] if on(q.get('stages'))], base),
                    levels=self.res([lv for lv in d['levels'] if lv['stage_id'] in stages], base),
                    themes=[dict(self.res(t, base), starts_on=str(monday), ends_on=str(monday + timedelta(days=6))) for t in d.get('themes', [])],
                    speech_fallback=d.get('speech_fallback', False))

    def content(self, cid):
        return next((c for c in self.d['contents'] if c['id'] == cid), {})

SEED = None

# ------------------------------------------------------------------ state (memory)

_ids = {}
USERS, FAMS, KIDS, DEVICES, TOKENS, PAIR_CODES, RESETS, COMMANDS, SUGGESTIONS = {}, {}, {}, {}, {}, {}, {}, {}, {}
PROGRESS, ATTEMPTS, USAGE, STICKERS, EN_WORDS, EN_LEVELS, INVITE_VISITS, LOGIN_FAILS = {}, {}, {}, {}, {}, {}, {}, {}
NOTICES, CRASHES = [], []
SETTINGS_DEFAULTS = dict(is_locked=False, daily_limit_min=30, limit_warning_min=5, offline_only=False, eye_break_every_min=20,
                         wind_down_min=10, allow_youtube=True, theme_color='sky', night_mode='auto', sound_effects=True,
                         kiosk_enabled=True, launcher_mode=False, unlock_all_levels=False, gift_title=None, gift_stars=None)
RANGES = dict(daily_limit_min=(10, 240), limit_warning_min=(0, 30), eye_break_every_min=(0, 120), wind_down_min=(0, 60), gift_stars=(1, 10000))

def nid(kind):
    _ids[kind] = _ids.get(kind, 0) + 1
    return _ids[kind]

def phone_key(p): return re.sub(r'\D', '', p or '')[-10:]

def notify(fid, title, body):
    NOTICES.append({'id': nid('notice'), 'fid': fid, 'title': title, 'body': body, 'created_at': iso(), 'read_by': set()})
    log('notice for family %d: %s - %s' % (fid, title, body))

def find_user(login):
    login, pk = (login or '').strip().lower(), phone_key(login)
    return next((u for u in USERS.values() if login and (u['email'] == login or (len(pk) >= 7 and u['phone'] == pk))), None)

def stage_of(c):
    age = date.today().year - c['birth_year']
    return c['stage_manual'] or next((s['id'] for s in SEED.d['stages'] if age <= (s.get('max_age') or 99)), SEED.d['stages'][-1]['id'])

def stage_info(sid): return next((s for s in SEED.d['stages'] if s['id'] == sid), {'id': sid})

def child_json(c, base):
    st, today = stage_info(stage_of(c)), str(date.today())
    s = dict(c['settings'], daily_limit_is_default=not c['limit_set'], version=c['settings_version'])
    if not c['limit_set']:
        s['daily_limit_min'] = st.get('default_daily_limit_min') or 30
    s['gift_reached'] = bool(s['gift_title'] and s['gift_stars'] and c['stars_total'] >= s['gift_stars'])
    return dict((k, c[k]) for k in ('id', 'public_id', 'nickname', 'full_name', 'gender', 'name_audio_by', 'stars_total', 'bonus_stars',
                                     'birth_year', 'avatar_key', 'schedules')) | {
        'photo': media_json(c['photo'], base), 'name_audio': media_json(c['name_audio'], base),
        'speech': [{'text': t, 'audio': media_json(m, base)} for t, m in c['speech']],
        'done_contents': sorted(k[1] for k, p in PROGRESS.items() if k[0] == c['id'] and p['status'] == 'completed'),
        'done_quizzes': sorted({a['quiz_id'] for a in ATTEMPTS.values() if a['child_id'] == c['id']}),
        'age': date.today().year - c['birth_year'], 'stage': st, 'stage_is_manual': bool(c['stage_manual']), 'settings': s,
        'hidden_sections': c['hidden'], 'blocked_topics': c['blocked'],
        'used_today_sec': sum(u['seconds'] for k, u in USAGE.items() if k[0] == c['id'] and k[1] == today)}

def me_json(dev, base, token=None):
    """MeResponse. A child device sees only its own child; every device gets the family PIN hash (the kid side checks the PIN)."""
    fam = FAMS[dev['fid']]
    kids = sorted((c for c in KIDS.values() if c['fid'] == fam['id'] and (dev['role'] == 'parent' or c['id'] == dev['child_id'])), key=lambda c: c['id'])
    return {'ok': True, 'server_time': iso(), 'token': token, 'role': dev['role'],
            'device': {'id': dev['id'], 'role': dev['role'], 'child_id': dev['child_id']},
            'family': {'id': fam['id'], 'public_id': fam['public_id'], 'name': fam['name'], 'pin_set': bool(fam['pin_hash']),
                       'pin_hash': fam['pin_hash'], 'invite_code': fam['invite_code']},
            'children': [child_json(c, base) for c in kids],
            'parents': [{'id': u['id'], 'display_name': u['display_name'], 'relation': u['relation'], 'is_me': u['id'] == dev['user_id'],
                         'is_owner': u['is_owner']} for u in USERS.values() if u['fid'] == fam['id']]}

def issue_device(fid, role, body, user_id=None, child_id=None):
    """Reuses this phone's device row (same device_uuid and owner) or makes one; returns (device, new token). Only token hashes are kept."""
    uuid = str(body.get('device_uuid') or '')[:64]
    dev = next((d for d in DEVICES.values() if uuid and (d['uuid'], d['fid'], d['role'], d['user_id'], d['child_id']) == (uuid, fid, role, user_id, child_id)),
               None) or {'id': nid('device'), 'fid': fid, 'role': role, 'user_id': user_id, 'child_id': child_id, 'uuid': uuid, 'fcm': None, 'th': None}
    DEVICES[dev['id']] = dev
    TOKENS.pop(dev['th'], None)
    token = secrets.token_urlsafe(32)
    dev.update(th=sha256(token.encode()), label=str(body.get('device_label') or 'Android')[:60], app_version=str(body.get('app_version') or '')[:30],
               os_version=str(body.get('os_version') or '')[:30], last_seen=iso())
    TOKENS[dev['th']] = dev['id']
    return dev, token

def drop_device(dev):
    TOKENS.pop(dev['th'], None)
    DEVICES.pop(dev['id'], None)

# ------------------------------------------------------------------ routing helpers

ROUTES = []

def route(method, pattern, who='parent'):
    """who: None = anonymous, 'opt' = token optional, 'any' = any signed-in device, 'parent' = parent device only."""
    def deco(f):
        ROUTES.append((method, re.compile(pattern + '$'), who, f))
        return f
    return deco

def text(body, key, limit=200, required=False, label=None):
    v = '' if body.get(key) is None else str(body.get(key)).strip()
    need(v or not required, 422, 'missing_' + key, 'الحقل «%s» مطلوب.' % (label or key))
    return v[:limit]

def num(body, key, default=None):
    v = body.get(key, default)
    if v is None or isinstance(v, bool):
        return default
    try:
        return int(v)
    except (TypeError, ValueError):
        raise ApiError(422, 'bad_' + key, 'قيمة «%s» غير صحيحة.' % key)

def kid(req, cid):
    c = KIDS.get(int(cid))
    need(c and c['fid'] == req.dev['fid'] and (req.dev['role'] == 'parent' or req.dev['child_id'] == c['id']), 404, 'child_not_found', 'لم يُعثر على الطفل.')
    return c

def child_resp(req, c, **extra): return dict({'ok': True, 'child': child_json(c, req.base)}, **extra)

def check_email(email): need(re.match(r'^[^@\s]+@[^@\s]+\.[^@\s]+$', email), 422, 'bad_email', 'البريد الإلكتروني غير صحيح.')

def check_password(pw): need(len(pw) >= 6, 422, 'weak_password', 'كلمة السر يجب أن تكون ٦ أحرف على الأقل.')

def new_user(fid, b, name, relation, owner):
    email, phone, pw = text(b, 'email', 120, True, 'البريد').lower(), text(b, 'phone', 30), str(b.get('password') or '')
    check_email(email)
    need(not phone or len(phone_key(phone)) >= 7, 422, 'bad_phone', 'رقم الهاتف غير صحيح.')
    check_password(pw)
    need(not find_user(email) and not (phone and find_user(phone)), 409, 'exists', 'يوجد حساب بهذا البريد أو الهاتف.')
    u = {'id': nid('user'), 'fid': fid, 'email': email, 'phone': phone_key(phone), 'pw': hash_secret(pw),
         'display_name': name or email.split('@')[0], 'relation': relation, 'is_owner': owner}
    USERS[u['id']] = u
    return u

# ------------------------------------------------------------------ anonymous

@route('GET', 'config', who=None)
def r_config(req):
    d, minv = SEED.d, OPT.min_version
    return {'ok': True, 'stages': d['stages'], 'config': {
        'update': {'version_code': max(14, minv), 'version_name': '1.0.0-beta13' if minv <= 14 else '1.0.%d' % minv, 'min_version_code': minv,
                   'notes': 'نسخة تجريبية من الخادم المحلي.', 'url': req.base + '/'},
        'invite': d.get('invite', {}), 'about': d.get('about', {}), 'privacy_url': req.base + '/site/privacy.php'}}

@route('POST', 'auth/register', who=None)
def r_register(req):
    b = req.body
    need(b.get('accept_privacy') is True, 422, 'privacy_required', 'يجب قبول سياسة الخصوصية.')
    inviter = next((f for f in FAMS.values() if f['invite_code'] == str(b.get('invite_code') or '').strip().upper()), None)
    fam = {'id': nid('family'), 'public_id': secrets.token_hex(6), 'name': None, 'pin_hash': None, 'invited_by': inviter and inviter['id'],
           'invite_code': ''.join(secrets.choice('ABCDEFGHJKLMNPQRSTUVWXYZ23456789') for _ in range(6)),
           'heard_from': b.get('heard_from'), 'src': b.get('src')}
    try:
        u = new_user(fam['id'], b, None, 'guardian', True)
    except ApiError as e:
        if e.code == 'exists':
            e.message += ' سجّل الدخول.'
        raise
    FAMS[fam['id']] = fam
    if inviter:  # the inviting family's children get the invite stars as a server bonus
        stars = SEED.d.get('invite', {}).get('stars', 5)
        for c in KIDS.values():
            c['bonus_stars'] += stars if c['fid'] == inviter['id'] else 0
        notify(inviter['id'], 'عائلة جديدة انضمت بدعوتك', 'حصل أطفالك على %d نجوم هدية.' % stars)
    dev, token = issue_device(fam['id'], 'parent', b, user_id=u['id'])
    log('registered %s (family %d, invite code %s)' % (u['email'], fam['id'], fam['invite_code']))
    return me_json(dev, req.base, token)

@route('POST', 'auth/login', who=None)
def r_login(req):
    login = text(req.body, 'login', 120, True, 'البريد أو الهاتف').lower()
    fails = [t for t in LOGIN_FAILS.get(login, []) if t > time.time() - 600]
    need(len(fails) < 10, 429, 'too_many_attempts', 'محاولات كثيرة. انتظر عشر دقائق ثم حاول.')
    u = find_user(login)
    if not u or not check_secret(str(req.body.get('password') or ''), u['pw']):
        LOGIN_FAILS[login] = fails + [time.time()]
        raise ApiError(401, 'bad_login', 'البريد أو كلمة السر غير صحيحة.')
    LOGIN_FAILS.pop(login, None)
    dev, token = issue_device(u['fid'], 'parent', req.body, user_id=u['id'])
    return me_json(dev, req.base, token)

@route('POST', 'auth/pair', who=None)
def r_pair(req):
    code = re.sub(r'\D', '', str(req.body.get('code') or ''))
    p = PAIR_CODES.get(code)
    need(p, 404, 'bad_code', 'رمز الربط غير صحيح.')
    PAIR_CODES.pop(code)  # single use
    need(p['expires'] > time.time(), 410, 'code_expired', 'انتهت صلاحية الرمز. اطلب رمزاً جديداً من هاتف ولي الأمر.')
    c = KIDS[p['child_id']]
    dev, token = issue_device(c['fid'], 'child', req.body, child_id=c['id'])
    notify(c['fid'], 'رُبط جهاز جديد', 'رُبط جهاز «%s» بـ%s.' % (dev['label'], c['nickname']))
    return me_json(dev, req.base, token)

@route('POST', 'auth/forgot', who=None)
def r_forgot(req):
    email = text(req.body, 'email', 120, True, 'البريد').lower()
    u = find_user(email)
    need(u and u['email'] == email, 404, 'no_account', 'لا يوجد حساب بهذا البريد.')
    code = '%06d' % secrets.randbelow(10 ** 6)
    RESETS[email] = {'code': code, 'expires': time.time() + 900, 'tries': 0}
    log('password reset code for %s: %s' % (email, code))
    return {'ok': True, 'sent': True, 'debug_code': code}  # ForgotResponse.debugCode: the app fills the code in

@route('POST', 'auth/reset', who=None)
def r_reset(req):
    email, code, pw = text(req.body, 'email', 120, True).lower(), text(req.body, 'code', 12, True), str(req.body.get('password') or '')
    r = RESETS.get(email)
    need(r and r['expires'] > time.time() and r['tries'] < 5, 422, 'code_expired', 'الرمز منتهٍ. اطلب رمزاً جديداً.')
    if not hmac.compare_digest(r['code'], code):
        r['tries'] += 1
        raise ApiError(422, 'bad_code', 'الرمز غير صحيح.')
    check_password(pw)
    u = find_user(email)
    u['pw'] = hash_secret(pw)
    RESETS.pop(email)
    for d in [d for d in DEVICES.values() if d['user_id'] == u['id']]:
        drop_device(d)  # every session of this parent ends
    notify(u['fid'], 'تغيّرت كلمة السر', 'غُيّرت كلمة سر %s.' % u['display_name'])
    return {'ok': True}

@route('GET', 'invite/guess', who='opt')
def r_invite_guess(req):
    """The invite code from the site's invite link (/?src=invite&i=CODE) opened from this IP in the last 48 hours."""
    v = INVITE_VISITS.get(req.ip)
    ok = v and v[1] > time.time() - 48 * 3600 and any(f['invite_code'] == v[0] for f in FAMS.values())
    return {'ok': True, 'code': v[0] if ok else None}

# ------------------------------------------------------------------ session, notices, family

@route('POST', 'auth/logout', who='any')
def r_logout(req):
    drop_device(req.dev)
    return {'ok': True}

@route('GET', 'me', who='any')
def r_me(req): return me_json(req.dev, req.base)

@route('POST', 'device/fcm', who='any')
def r_fcm(req):
    req.dev['fcm'] = text(req.body, 'fcm_token', 400, True)
    return {'ok': True}

@route('GET', 'notifications')
def r_notices(req):
    uid, mine = req.dev['user_id'], [n for n in reversed(NOTICES) if n['fid'] == req.dev['fid']][:100]
    return {'ok': True, 'unread': sum(uid not in n['read_by'] for n in mine), 'notifications': [
        dict(id=n['id'], title=n['title'], body=n['body'], created_at=n['created_at'], read=uid in n['read_by']) for n in mine]}

@route('POST', 'notifications/read')
def r_notices_read(req):
    for n in NOTICES:
        if n['fid'] == req.dev['fid']:
            n['read_by'].add(req.dev['user_id'])
    return {'ok': True}

@route('POST', 'family/pin')
def r_pin(req):
    pin = str(req.body.get('pin') or '')
    need(re.fullmatch(r'\d{4,6}', pin), 422, 'bad_pin', 'الرمز يجب أن يكون من ٤ إلى ٦ أرقام.')
    FAMS[req.dev['fid']]['pin_hash'] = hash_secret(pin, 20000)
    return me_json(req.dev, req.base)

@route('POST', 'family/parents')
def r_add_parent(req):
    u = new_user(req.dev['fid'], req.body, text(req.body, 'display_name', 60, True, 'الاسم'), text(req.body, 'relation', 30) or 'guardian', False)
    notify(req.dev['fid'], 'أُضيف ولي أمر', 'انضم %s إلى العائلة.' % u['display_name'])
    return me_json(req.dev, req.base)

@route('GET', 'family/devices')
def r_devices(req):
    rows = []
    for d in sorted((d for d in DEVICES.values() if d['fid'] == req.dev['fid']), key=lambda d: d['id']):
        c, u = KIDS.get(d['child_id']), USERS.get(d['user_id'])
        rows.append(dict(id=d['id'], role=d['role'], label=d['label'], child_id=d['child_id'], child_name=c and c['nickname'],
                         parent_name=u and u['display_name'], app_version=d['app_version'], last_seen_at=d['last_seen'], is_me=d is req.dev))
    return {'ok': True, 'devices': rows}

@route('POST', r'family/devices/(\d+)/revoke')
def r_revoke(req, did):
    d = DEVICES.get(int(did))
    need(d and d['fid'] == req.dev['fid'], 404, 'device_not_found', 'لم يُعثر على الجهاز.')
    need(d is not req.dev, 422, 'self_revoke', 'لا يمكن إلغاء هذا الجهاز من نفسه. استخدم تسجيل الخروج.')
    drop_device(d)  # its token stops working: the next call gets 401
    return {'ok': True}

@route('POST', 'family/delete')
def r_delete_family(req):
    need(check_secret(str(req.body.get('password') or ''), USERS[req.dev['user_id']]['pw']), 422, 'wrong_password', 'كلمة السر غير صحيحة.')
    fid = req.dev['fid']
    for c in [c for c in KIDS.values() if c['fid'] == fid]:
        delete_child(c)
    for d in [d for d in DEVICES.values() if d['fid'] == fid]:
        drop_device(d)
    for table in (USERS, SUGGESTIONS):
        for k in [k for k, v in table.items() if v['fid'] == fid]:
            table.pop(k)
    NOTICES[:] = [n for n in NOTICES if n['fid'] != fid]
    FAMS.pop(fid)
    log('family %d deleted' % fid)
    return {'ok': True}

# ------------------------------------------------------------------ children

def apply_profile(c, b):
    if 'nickname' in b:
        nick = text(b, 'nickname', 40, True, 'اسم الطفل')
        if c['nickname'] and nick != c['nickname']:  # voices made for the old name go; the app asks for new ones
            for m in [m for _, m in c['speech']] + ([c['name_audio']] if c['name_audio_by'] == 'tts' else []):
                drop_file(m)
            c['speech'] = []
            if c['name_audio_by'] == 'tts':
                c['name_audio'] = c['name_audio_by'] = None
        c['nickname'] = nick
    if 'full_name' in b:
        c['full_name'] = text(b, 'full_name', 80) or None
    if 'gender' in b:
        need(b['gender'] in ('boy', 'girl'), 422, 'bad_gender', 'اختر ولد أو بنت.')
        c['gender'] = b['gender']
    if 'birth_year' in b:
        y = num(b, 'birth_year')
        need(y and date.today().year - 14 <= y <= date.today().year, 422, 'bad_birth_year', 'سنة الميلاد غير صحيحة.')
        c['birth_year'] = y
    if 'avatar_key' in b:
        c['avatar_key'] = text(b, 'avatar_key', 40) or 'avatar_01'
    if 'stage_id' in b:  # null or 0: the stage follows the birth year
        s = num(b, 'stage_id', 0) or 0
        need(s == 0 or any(x['id'] == s for x in SEED.d['stages']), 422, 'bad_stage', 'المرحلة غير موجودة.')
        c['stage_manual'] = s

def apply_settings(c, b):
    old = (dict(c['settings']), c['limit_set'])
    for k, dv in SETTINGS_DEFAULTS.items():
        if k not in b:
            continue
        v = b[k]
        if k in ('gift_title', 'theme_color', 'night_mode'):
            v = str(v).strip()[:80] or None if v is not None else None
            need(v or k == 'gift_title', 422, 'bad_' + k, 'قيمة «%s» غير صحيحة.' % k)
        elif isinstance(dv, bool):
            need(isinstance(v, bool), 422, 'bad_' + k, 'قيمة «%s» يجب أن تكون نعم/لا.' % k)
        elif v is not None:
            v = num(b, k)
            need(RANGES[k][0] <= v <= RANGES[k][1], 422, 'bad_' + k, 'قيمة «%s» يجب أن تكون بين %d و%d.' % ((k,) + RANGES[k]))
        elif k == 'daily_limit_min':  # null: back to the stage default
            c['limit_set'] = False
            continue
        if k == 'daily_limit_min':  # the app always sends the limit; the stage default is kept until it is changed
            stage_default = stage_info(stage_of(c)).get('default_daily_limit_min')
            c['limit_set'] = c['limit_set'] or v != stage_default
            if not c['limit_set']:
                continue
        if k in ('gift_title', 'gift_stars') and v != c['settings'][k]:
            c['gift_notified'] = False
        c['settings'][k] = v
    if old != (c['settings'], c['limit_set']):
        c['settings_version'] += 1

@route('POST', 'children')
def r_add_children(req):
    rows = req.body.get('children')
    need(isinstance(rows, list) and rows and all(isinstance(r, dict) for r in rows), 422, 'no_children', 'أضف طفلاً واحداً على الأقل.')
    new = []
    for r in rows[:10]:
        need(r.get('gender') in ('boy', 'girl'), 422, 'bad_gender', 'اختر ولد أو بنت.')
        c = {'id': 0, 'fid': req.dev['fid'], 'public_id': secrets.token_hex(6), 'nickname': '', 'full_name': None, 'gender': None,
             'birth_year': date.today().year - 5, 'avatar_key': 'avatar_01', 'stage_manual': 0, 'settings': dict(SETTINGS_DEFAULTS),
             'settings_version': 1, 'limit_set': False, 'schedules': [], 'hidden': [], 'blocked': [], 'photo': None, 'name_audio': None,
             'name_audio_by': None, 'speech': [], 'stars_total': 0, 'bonus_stars': 0, 'gift_notified': False}
        apply_profile(c, dict(r, nickname=r.get('nickname')))
        new.append(c)
    for c in new:
        c['id'] = nid('child')
        KIDS[c['id']] = c
        notify(req.dev['fid'], 'أُضيف طفل', 'أُضيف %s إلى العائلة.' % c['nickname'])
    return me_json(req.dev, req.base)

PROFILE_KEYS = ('nickname', 'full_name', 'gender', 'birth_year', 'avatar_key', 'stage_id')

@route('PUT', r'children/(\d+)')
def r_update_child(req, cid):
    c = kid(req, cid)
    apply_profile(c, req.body)
    apply_settings(c, req.body['settings'] if isinstance(req.body.get('settings'), dict) else {})
    return child_resp(req, c)

@route('PUT', r'children/(\d+)/settings')
def r_settings(req, cid):
    c = kid(req, cid)
    apply_settings(c, req.body['settings'] if isinstance(req.body.get('settings'), dict) else req.body)
    apply_profile(c, {k: v for k, v in req.body.items() if k in PROFILE_KEYS})
    return child_resp(req, c)

def delete_child(c):
    for d in [d for d in DEVICES.values() if d['child_id'] == c['id']]:
        drop_device(d)
    for table in (PROGRESS, USAGE, STICKERS, EN_WORDS, EN_LEVELS):
        for k in [k for k in table if k[0] == c['id']]:
            table.pop(k)
    for table in (ATTEMPTS, COMMANDS, PAIR_CODES):
        for k in [k for k, v in table.items() if v['child_id'] == c['id']]:
            table.pop(k)
    for m in [c['photo'], c['name_audio']] + [m for _, m in c['speech']]:
        drop_file(m)
    KIDS.pop(c['id'])

@route('DELETE', r'children/(\d+)')
def r_delete_child(req, cid):
    delete_child(kid(req, cid))
    return me_json(req.dev, req.base)

@route('PUT', r'children/(\d+)/schedules')
def r_schedules(req, cid):
    c, rows, out = kid(req, cid), req.body.get('schedules'), []
    need(isinstance(rows, list) and len(rows) <= 20 and all(isinstance(r, dict) for r in rows), 422, 'bad_schedules', 'قائمة الأوقات غير صحيحة.')
    for r in rows:
        start, end, kind, mask = str(r.get('start', '')), str(r.get('end', '')), text(r, 'kind', 20) or 'sleep', num(r, 'days_mask', 127)
        need(all(re.fullmatch(r'([01]\d|2[0-3]):[0-5]\d', t) for t in (start, end)), 422, 'bad_time', 'الوقت يجب أن يكون بصيغة 20:00.')
        need(0 < mask < 128, 422, 'bad_days', 'اختر يوماً واحداً على الأقل.')
        out.append(dict(id=nid('schedule'), kind=kind, label=text(r, 'label', 40) or None, days_mask=mask, start=start, end=end,
                        message_key=kind, active=r.get('active', True) is not False))
    c['schedules'] = out
    return child_resp(req, c)

def id_list(req, key, valid):
    ids = req.body.get(key)
    need(isinstance(ids, list) and all(type(i) is int for i in ids), 422, 'bad_' + key, 'القائمة غير صحيحة.')
    need(set(ids) <= valid, 422, 'unknown_id', 'بعض العناصر غير موجودة في المكتبة.')
    return sorted(set(ids))

@route('PUT', r'children/(\d+)/hidden-sections')
def r_hidden(req, cid):
    c = kid(req, cid)
    c['hidden'] = id_list(req, 'section_ids', {s['id'] for s in SEED.d['sections']})
    return child_resp(req, c)

@route('PUT', r'children/(\d+)/blocked-topics')
def r_blocked(req, cid):
    c = kid(req, cid)
    c['blocked'] = id_list(req, 'topic_ids', {t['id'] for t in SEED.d['topics']})
    return child_resp(req, c)

def decode_b64(s, limit, what):
    try:
        blob = base64.b64decode(re.sub(r'^data:[^,]*,', '', str(s or '').strip()))
    except (binascii.Error, ValueError):
        blob = b''
    need(blob, 422, 'bad_' + what, 'الملف المرفوع غير صالح.')
    need(len(blob) <= limit, 413, 'too_large', 'الملف كبير جداً.')
    return blob

def multipart_file(req):
    m = re.search(r'boundary="?([^";]+)"?', req.ctype)
    for part in req.raw.split(b'--' + m.group(1).encode()) if m else []:
        head, sep, data = part.partition(b'\r\n\r\n')
        if sep and (b'filename=' in head or re.search(rb'name="(photo|file|image)"', head)):
            return data[:-2] if data.endswith(b'\r\n') else data
    raise ApiError(422, 'no_file', 'لم يُرفق ملف.')

@route('POST', r'children/(\d+)/photo')
def r_photo(req, cid):
    """JSON {photo_base64} as Api.uploadPhoto sends it, or a multipart upload (answer also carries path and url)."""
    c = kid(req, cid)
    blob = multipart_file(req) if 'multipart/' in req.ctype else decode_b64(req.body.get('photo_base64'), 5 << 20, 'photo')
    need(len(blob) <= 5 << 20, 413, 'too_large', 'الصورة كبيرة جداً.')
    ext = 'png' if blob[:8] == b'\x89PNG\r\n\x1a\n' else 'jpg' if blob[:2] == b'\xff\xd8' else 'webp' if blob[8:12] == b'WEBP' else None
    need(ext, 422, 'bad_photo', 'الصورة يجب أن تكون JPEG أو PNG أو WebP.')
    drop_file(c['photo'])
    c['photo'] = put_file('/uploads/children/%s/photo_%s.%s' % (c['public_id'], secrets.token_hex(4), ext), blob, 'image')
    return child_resp(req, c, path=c['photo']['path'], url=req.base + c['photo']['path'])

@route('DELETE', r'children/(\d+)/photo')
def r_photo_delete(req, cid):
    c = kid(req, cid)
    drop_file(c['photo'])
    c['photo'] = None
    return child_resp(req, c)

def voice(c, t):
    """Placeholder for a synthesised clip: a tone whose pitch depends on name and text."""
    h = sha256((c['nickname'] + '|' + t).encode())
    return put_file('/uploads/children/%s/voice_%s.wav' % (c['public_id'], h[:12]), media.wav(350 + int(h[:3], 16) % 400, 900), 'audio', 900)

@route('POST', r'children/(\d+)/name-audio')
def r_name_audio(req, cid):
    c = kid(req, cid)
    if c['name_audio_by'] != 'parent':  # a parent's own recording wins over the synthesised name
        drop_file(c['name_audio'])
        c['name_audio'], c['name_audio_by'] = voice(c, 'يَا ' + c['nickname']), 'tts'
    return child_resp(req, c)

@route('POST', r'children/(\d+)/name-recording')
def r_name_recording(req, cid):
    c = kid(req, cid)
    blob = None if req.body.get('clear') is True else decode_b64(req.body.get('audio'), 2 << 20, 'audio')
    drop_file(c['name_audio'])
    c['name_audio'] = blob and put_file('/uploads/children/%s/name_%s.%s' % (c['public_id'], secrets.token_hex(4), 'wav' if blob[:4] == b'RIFF' else 'm4a'),
                                        blob, 'audio')
    c['name_audio_by'] = blob and 'parent'
    return child_resp(req, c)

@route('POST', r'children/(\d+)/speech')
def r_speech(req, cid):
    """Personal clips (catalog child_speech lines) are 'made' one per call; `remaining` tells the app how many are still queued."""
    c = kid(req, cid)
    todo = [t for t in SEED.d.get('child_speech', []) if t not in {t for t, _ in c['speech']}]
    if todo:
        c['speech'].append((todo[0], voice(c, todo[0])))
    return child_resp(req, c, remaining=max(0, len(todo) - 1))

@route('POST', r'children/(\d+)/command')
def r_command(req, cid):
    c, kind = kid(req, cid), text(req.body, 'type', 40, True)
    need(re.fullmatch(r'[a-z_]+', kind), 422, 'bad_type', 'نوع الأمر غير صحيح.')
    cmd = {'id': nid('command'), 'child_id': c['id'], 'fid': c['fid'], 'type': kind, 'payload': req.body.get('payload'),
           'created_at': iso(), 'from': req.dev['id'], 'acked_at': None}
    COMMANDS[cmd['id']] = cmd
    return child_resp(req, c, command_id=cmd['id'])

@route('POST', r'children/(\d+)/pairing-code')
def r_pairing_code(req, cid):
    c = kid(req, cid)
    for k in [k for k, v in PAIR_CODES.items() if v['child_id'] == c['id'] or v['expires'] < time.time()]:
        PAIR_CODES.pop(k)  # one live code per child
    code = next(x for x in ('%06d' % secrets.randbelow(10 ** 6) for _ in range(100)) if x not in PAIR_CODES)
    PAIR_CODES[code] = {'child_id': c['id'], 'expires': time.time() + 600}
    return {'ok': True, 'code': code, 'expires_in_sec': 600, 'qr_payload': 'ailati://pair?code=%s&server=%s' % (code, req.base + '/api/index.php/')}

@route('GET', r'children/(\d+)/report')
def r_report(req, cid):
    c, d = kid(req, cid), SEED.d
    days = max(1, min(90, num(req.query, 'days', 7) or 7))
    sd, mine = str(date.today() - timedelta(days=days - 1)), lambda table: [(k[1:], v) for k, v in sorted(table.items()) if k[0] == c['id']]
    sections = {s['code']: s['name'] for s in d['sections']} | {'english': 'الإنجليزية'}
    usage = [dict(usage_date=k[0], section=k[1], section_name=sections.get(k[1], k[1]), seconds_used=u['seconds'], minutes=round(u['seconds'] / 60))
             for k, u in mine(USAGE) if k[0] >= sd]
    completed, skill_n, prompts = [], {}, []
    for (cid_,), p in sorted(mine(PROGRESS), key=lambda x: x[1]['completed_at'] or '', reverse=True):
        if p['status'] == 'completed' and p['completed_at'][:10] >= sd:
            ct = SEED.content(cid_)
            completed.append(dict(id=cid_, title=ct.get('title', '#%d' % cid_), type=ct.get('type', ''), completed_at=p['completed_at']))
            for s in ct.get('skills', []):
                skill_n[s] = skill_n.get(s, 0) + 1
            prompts += [{'prompt_text': t, 'title': ct['title']} for t in ct.get('talk_prompts', [])]
    att = [a for a in ATTEMPTS.values() if a['child_id'] == c['id'] and a['finished_at'][:10] >= sd]
    pcts, names = [a['score'] * 100 // a['total'] for a in att if a['total'] > 0], {s['id']: s['name'] for s in d['stickers']}
    return {'ok': True, 'days': days, 'since': sd, 'usage': usage, 'total_minutes': sum(u['seconds_used'] for u in usage) // 60, 'completed': completed,
            'skills': [dict(id=s['id'], name=s['name'], color_hex=s.get('color'), n=skill_n[s['id']]) for s in d['skills'] if s['id'] in skill_n],
            'quizzes': {'attempts': len(att), 'avg_pct': round(sum(pcts) / len(pcts)) if pcts else None},
            'stickers': [dict(id=k[0], name=names.get(k[0], ''), earned_at=s['earned_at']) for k, s in mine(STICKERS) if s['earned_at'][:10] >= sd],
            'talk_prompts': prompts[:10], 'english': english_report(c, sd)}

def english_report(c, sd):
    ws, lv = [r for k, r in EN_WORDS.items() if k[0] == c['id']], {k[1] for k in EN_LEVELS if k[0] == c['id']}
    if not ws and not lv:
        return None
    en = SEED.d['english']
    words, levels = {w['id']: w for w in en['words']}, sorted(en['levels'], key=lambda x: x['no'])
    cur = ([x for x in levels if x['id'] in lv] or levels[:1] or [{}])[-1]  # the furthest level started
    tries, ok = sum(r['attempts'] for r in ws), sum(r['correct'] for r in ws)
    return {'level_no': cur.get('no', 1), 'level_en': cur.get('title_en', ''), 'level_ar': cur.get('title_ar', ''),
            'words_seen': sum(r['attempts'] > 0 for r in ws), 'mastered': sum(bool(r['mastered_at']) for r in ws),
            'new_mastered': [{'en': words[r['word_id']]['en'], 'ar': words[r['word_id']]['ar']} for r in ws
                             if (r['mastered_at'] or '')[:10] >= sd and r['word_id'] in words],
            'accuracy': round(ok * 100 / tries) if tries else None, 'total_words': len(words)}

# ------------------------------------------------------------------ commands, sync, english

def visible_commands(dev):
    """A child device gets its child's commands; a parent phone in child mode gets the family's, except those it sent."""
    return sorted((c for c in COMMANDS.values() if c['fid'] == dev['fid'] and not c['acked_at']
                   and (c['child_id'] == dev['child_id'] if dev['role'] == 'child' else c['from'] != dev['id'])), key=lambda c: c['id'])

@route('GET', 'commands', who='any')
def r_commands(req):
    return {'ok': True, 'commands': [{k: c[k] for k in ('id', 'child_id', 'type', 'payload', 'created_at')} for c in visible_commands(req.dev)]}

@route('POST', r'commands/(\d+)/ack', who='any')
def r_ack(req, cmd_id):
    c = next((c for c in visible_commands(req.dev) if c['id'] == int(cmd_id)), None)
    need(c, 404, 'command_not_found', 'الأمر غير موجود.')
    c['acked_at'] = iso()
    return {'ok': True}

@route('GET', 'sync/catalog', who='any')
def r_catalog(req):
    stages = {int(s) for s in req.query.get('stages', '').split(',') if s.strip().isdigit()}
    if not stages and req.dev['role'] == 'child':
        stages = {stage_of(KIDS[req.dev['child_id']])}
    return SEED.catalog(req.base, req.query.get('since') or None, stages)

def own_rows(req, key, id_key):
    """Rows of list `key` for a child this device may write for, with an integer `id_key`; the others are counted as rejected."""
    ok, rows = [], req.body.get(key)
    for r in rows if isinstance(rows, list) else []:
        c = KIDS.get(r.get('child_id')) if isinstance(r, dict) else None
        if c and c['fid'] == req.dev['fid'] and req.dev['child_id'] in (None, c['id']) and type(r.get(id_key)) is int:
            ok.append((c, r))
        else:
            req.rejected += 1
    req.stored[key] = len(ok)
    return ok

@route('POST', 'sync/upload', who='any')
def r_upload(req):
    """UploadBody (progress, attempts, usage, stickers, stars, crashes) and EnUploadBody (en_words, en_levels) share this endpoint."""
    req.rejected, req.stored = 0, {}
    for c, r in own_rows(req, 'progress', 'content_id'):
        p = PROGRESS.setdefault((c['id'], r['content_id']), {'status': 'started', 'progress_pct': 0, 'stars': 0, 'completed_at': None, 'first_at': None})
        done = 'completed' in (p['status'], r.get('status'))
        p.update(status='completed' if done else 'started', progress_pct=max(p['progress_pct'], num(r, 'progress_pct', 0)),
                 stars=max(p['stars'], min(3, num(r, 'stars', 0))), times_opened=num(r, 'times_opened', 1), last_position=r.get('last_position'),
                 first_at=p['first_at'] or r.get('first_at'), completed_at=(p['completed_at'] or r.get('completed_at') or iso()) if done else None)
    for c, r in own_rows(req, 'attempts', 'quiz_id'):  # client_uuid makes a resent attempt count once
        ATTEMPTS.setdefault(text(r, 'client_uuid', 64) or secrets.token_hex(8), dict(
            child_id=c['id'], quiz_id=r['quiz_id'], score=num(r, 'score', 0), total=num(r, 'total', 0), answers=r.get('answers') or [],
            started_at=r.get('started_at'), finished_at=str(r.get('finished_at') or iso())))
    for c, r in own_rows(req, 'usage', 'seconds'):  # the app sends each day's running total per section
        if re.fullmatch(r'\d{4}-\d\d-\d\d', str(r.get('date'))):
            USAGE[(c['id'], r['date'], text(r, 'section', 30) or 'games')] = {'seconds': max(0, r['seconds']), 'sessions': num(r, 'sessions', 0)}
    names = {s['id']: s['name'] for s in SEED.d['stickers']}
    for c, r in own_rows(req, 'stickers', 'sticker_id'):
        if (c['id'], r['sticker_id']) not in STICKERS:
            STICKERS[(c['id'], r['sticker_id'])] = {'earned_at': str(r.get('earned_at') or iso()), 'source_ref': r.get('source_ref')}
            notify(c['fid'], 'ملصق جديد', 'حصل %s على ملصق «%s».' % (c['nickname'], names.get(r['sticker_id'], r['sticker_id'])))
    for c, r in own_rows(req, 'stars', 'total'):
        c['stars_total'], s = max(c['stars_total'], r['total']), c['settings']
        if s['gift_title'] and s['gift_stars'] and c['stars_total'] >= s['gift_stars'] and not c['gift_notified']:
            c['gift_notified'] = True
            notify(c['fid'], 'بلغ هدف الهدية 🎁', 'جمع %s %d نجمة: حان وقت «%s».' % (c['nickname'], c['stars_total'], s['gift_title']))
    for cr in [x for x in (req.body.get('crashes') or [])[:20] if isinstance(x, dict)]:
        CRASHES.append(dict(cr, device_id=req.dev['id'], received_at=iso()))
        log('crash from device %d (%s): %s' % (req.dev['id'], cr.get('app_version'), str(cr.get('stack', '')).split('\n')[0][:200]))
        req.stored['crashes'] = req.stored.get('crashes', 0) + 1
    for c, r in own_rows(req, 'en_words', 'word_id'):
        row = EN_WORDS.setdefault((c['id'], r['word_id']), {'child_id': c['id'], 'word_id': r['word_id']})
        row.update({k: num(r, k, 0) for k in ('attempts', 'correct', 'games_mask', 'days_correct', 'srs_box')})
        row.update({k: r.get(k) for k in ('last_correct_on', 'mastered_at', 'next_review_at')}, first_try_ok=r.get('first_try_ok') is True)
    for c, r in own_rows(req, 'en_levels', 'level_id'):
        row = EN_LEVELS.setdefault((c['id'], r['level_id']), {'child_id': c['id'], 'level_id': r['level_id'], 'started_at': None, 'completed_at': None})
        row.update(started_at=row['started_at'] or r.get('started_at') or iso(), completed_at=row['completed_at'] or r.get('completed_at'))
    return {'ok': True, 'stored': {k: v for k, v in req.stored.items() if v}, 'rejected': req.rejected}

@route('GET', 'english', who='any')
def r_english(req): return SEED.english(req.base, req.query.get('v'))

@route('GET', r'english/progress/(\d+)', who='any')
def r_en_progress(req, cid):
    c = kid(req, cid)
    return {'ok': True, 'words': [r for k, r in sorted(EN_WORDS.items()) if k[0] == c['id']],
            'levels': [r for k, r in sorted(EN_LEVELS.items()) if k[0] == c['id']]}

# ------------------------------------------------------------------ suggestions

def sug_item(s, fid):
    mine = s['fid'] == fid
    return dict({k: s[k] for k in ('id', 'type', 'title', 'details', 'status', 'decline_reason', 'is_public', 'stage_id', 'created_at')},
                votes=len(s['votes']), is_mine=mine, voted=fid in s['votes'],
                unread=sum(m['from'] != 'family' and m['created_at'] > s['read_at'] for m in s['messages']) if mine else 0)

def sug_detail(req, s):
    return {'ok': True, 'suggestion': sug_item(s, req.dev['fid']), 'messages': s['messages'] if s['fid'] == req.dev['fid'] else []}

def sug(req, sid):
    s = SUGGESTIONS.get(int(sid))
    need(s and (s['fid'] == req.dev['fid'] or s['is_public']), 404, 'suggestion_not_found', 'الاقتراح غير موجود.')
    return s

@route('GET', 'suggestions')
def r_suggestions(req):
    fid, rows = req.dev['fid'], sorted(SUGGESTIONS.values(), key=lambda s: s['id'], reverse=True)
    return {'ok': True, 'mine': [sug_item(s, fid) for s in rows if s['fid'] == fid],
            'public': [sug_item(s, fid) for s in sorted(rows, key=lambda s: -len(s['votes'])) if s['fid'] != fid and s['is_public']]}

@route('POST', 'suggestions')
def r_new_suggestion(req):
    """Ideas and content requests are public (others see and vote on them); notes, bugs and questions stay private."""
    b, kind = req.body, text(req.body, 'type', 20) or 'note'
    need(kind in ('note', 'idea', 'content', 'bug', 'question'), 422, 'bad_type', 'نوع الاقتراح غير معروف.')
    stage = num(b, 'stage_id')
    need(stage is None or any(s['id'] == stage for s in SEED.d['stages']), 422, 'bad_stage', 'المرحلة غير موجودة.')
    s = {'id': nid('suggestion'), 'fid': req.dev['fid'], 'type': kind, 'title': text(b, 'title', 120, True, 'العنوان'), 'details': text(b, 'details', 4000),
         'status': 'received', 'decline_reason': None, 'is_public': kind in ('idea', 'content'), 'stage_id': stage, 'votes': set(), 'messages': [],
         'created_at': iso(), 'read_at': iso()}
    SUGGESTIONS[s['id']] = s
    return sug_detail(req, s)

@route('GET', r'suggestions/(\d+)')
def r_suggestion(req, sid):
    s = sug(req, sid)
    if s['fid'] == req.dev['fid']:
        s['read_at'] = iso()
    return sug_detail(req, s)

@route('POST', r'suggestions/(\d+)/messages')
def r_suggestion_msg(req, sid):
    s = sug(req, sid)
    need(s['fid'] == req.dev['fid'], 403, 'not_yours', 'يمكن المراسلة في اقتراحاتك فقط.')
    s['messages'].append(dict(id=nid('message'), name=USERS[req.dev['user_id']]['display_name'], created_at=iso(),
                              message=text(req.body, 'message', 2000, True, 'الرسالة'), **{'from': 'family'}))
    s['read_at'] = iso()
    return sug_detail(req, s)

@route('POST', r'suggestions/(\d+)/vote')
def r_vote(req, sid):
    s = sug(req, sid)
    need(s['is_public'], 422, 'not_public', 'التصويت على الاقتراحات العامة فقط.')
    (s['votes'].discard if req.body.get('remove') is True else s['votes'].add)(req.dev['fid'])
    return sug_detail(req, s)

# ------------------------------------------------------------------ HTTP

PAGE = '<!doctype html><meta charset="utf-8"><title>Ailati</title><body dir="rtl"><h1>%s</h1><p>%s</p>'

class Handler(BaseHTTPRequestHandler):
    protocol_version, server_version = 'HTTP/1.1', 'AilatiStub/1.0'

    def log_message(self, fmt, *args): log('%s %s' % (self.address_string(), fmt % args))

    def send(self, status, blob, ctype, headers=()):
        self.send_response(status)
        for k, v in (('Content-Type', ctype), ('Content-Length', str(len(blob)))) + tuple(headers):
            self.send_header(k, v)
        self.end_headers()
        if self.command != 'HEAD':
            self.wfile.write(blob)

    def do_GET(self):
        u = urlsplit(self.path)
        raw = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        m = re.match(r'^/api/(?:index\.php/)?(.*)$', u.path)
        try:
            with LOCK:
                if u.path.startswith('/uploads/'):
                    return self.serve_file(u.path)
                if not m:
                    return self.site(u)
                obj = self.api(m.group(1).strip('/'), u.query, raw)
            self.send(200, json.dumps(obj, ensure_ascii=False).encode(), 'application/json; charset=utf-8')
        except ApiError as e:  # the error shape Api.raw reads: {"error": code, "message": text}
            self.send(e.status, json.dumps({'ok': False, 'error': e.code, 'message': e.message}, ensure_ascii=False).encode(), 'application/json; charset=utf-8')
        except Exception as e:  # noqa: BLE001 - a bug becomes a JSON 500 the app can show
            traceback.print_exc()
            self.send(500, json.dumps({'ok': False, 'error': 'server_error', 'message': 'خطأ في الخادم: %s' % e}, ensure_ascii=False).encode(),
                      'application/json; charset=utf-8')
    do_POST = do_PUT = do_DELETE = do_HEAD = do_GET

    def serve_file(self, path):
        if path not in FILES:
            return self.send(404, b'not found', 'text/plain')
        blob, ctype = FILES[path]
        rng = re.match(r'bytes=(\d+)-(\d*)$', self.headers.get('Range') or '')
        if rng and int(rng.group(1)) < len(blob):  # players seek with Range
            a, b = int(rng.group(1)), min(len(blob) - 1, int(rng.group(2) or len(blob) - 1))
            return self.send(206, blob[a:b + 1], ctype, (('Content-Range', 'bytes %d-%d/%d' % (a, b, len(blob))), ('Accept-Ranges', 'bytes')))
        self.send(200, blob, ctype, (('Accept-Ranges', 'bytes'),))

    def site(self, u):
        """The site the app links to: / (invite links /?src=invite&i=CODE are remembered per IP for invite/guess) and the privacy page."""
        code = (parse_qs(u.query).get('i') or [''])[0].upper()
        if re.fullmatch(r'[A-Z0-9]{6}', code):
            INVITE_VISITS[self.client_address[0]] = (code, time.time())
        pages = {'/': ('عائلتي', 'خادم محلي للتجربة. رمز الدعوة: %s' % (code or '—')), '/site/privacy.php': ('الخصوصية', 'كل البيانات في الذاكرة، ولا يُحفظ شيء على القرص.')}
        if u.path not in pages:
            return self.send(404, b'not found', 'text/plain')
        self.send(200, (PAGE % pages[u.path]).encode(), 'text/html; charset=utf-8')

    def api(self, path, query, raw):
        hits = [(r, mm) for r in ROUTES for mm in [r[1].match(path)] if mm]
        need(hits, 404, 'not_found', 'المسار غير موجود: %s' % path)
        hit = next((h for h in hits if h[0][0] == self.command), None)
        need(hit, 405, 'method_not_allowed', 'الطريقة غير مسموحة.')
        (_, _, who, fn), mm = hit
        req = argparse.Namespace(base='http://' + (self.headers.get('Host') or '127.0.0.1:%d' % OPT.port), raw=raw, ip=self.client_address[0],
                                 query={k: v[-1] for k, v in parse_qs(query).items()}, ctype=self.headers.get('Content-Type') or '', body={}, dev=None)
        if raw.strip() and 'multipart/' not in req.ctype:
            try:
                req.body = json.loads(raw.decode('utf-8'))
            except (ValueError, UnicodeDecodeError):
                req.body = None
            need(isinstance(req.body, dict), 400, 'bad_json', 'صيغة الطلب غير صحيحة.')
        auth = self.headers.get('Authorization') or ''  # Api.raw sends "Bearer <token>" whenever it has one
        if who and auth.startswith('Bearer '):
            req.dev = DEVICES.get(TOKENS.get(sha256(auth[7:].strip().encode())))
        if who in ('any', 'parent'):
            need(req.dev, 401, 'unauthorized', 'انتهت الجلسة. سجّل الدخول من جديد.')
            need(who == 'any' or req.dev['role'] == 'parent', 403, 'parents_only', 'هذا لولي الأمر فقط.')
        if req.dev:
            req.dev.update(last_seen=iso(), app_version=(self.headers.get('X-App-Version') or req.dev['app_version'])[:30])
        return fn(req, *mm.groups())

def main():
    global SEED
    ap = argparse.ArgumentParser(description='Stand-in for the Ailati family server (in memory, 127.0.0.1 only).')
    ap.add_argument('--port', type=int, default=8099, help='port on 127.0.0.1; 0 picks a free one (printed first)')
    ap.add_argument('--min-version', type=int, default=1, help='config update.min_version_code; above 14 shows the app\'s update screen')
    ap.add_argument('--catalog', default=os.path.join(os.path.dirname(os.path.abspath(__file__)), 'catalog.json'))
    a = ap.parse_args()
    OPT.min_version, SEED = a.min_version, Seed(a.catalog)
    srv = ThreadingHTTPServer(('127.0.0.1', a.port), Handler)
    srv.daemon_threads, OPT.port = True, srv.server_address[1]
    print('listening 127.0.0.1:%d' % OPT.port, flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass

if __name__ == '__main__':
    main()
