# Stand-in for the Ailati family server, for local runs and tests: placeholder media files
# (PNG pictures, WAV tones, a tiny H.264 MP4, an HTML5 game zip) built with the standard library.
import array
import math
import sys
import struct
import zipfile
import zlib
import io

def rgb(h):
    h = h.lstrip('#')
    return tuple(int(h[i:i + 2], 16) for i in (0, 2, 4))

def png(w, h, px):
    """RGB PNG; px(x, y) -> (r, g, b)."""
    raw = b''.join(b'\0' + bytes(c for x in range(w) for c in px(x, y)) for y in range(h))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

def solid(color, size=64):
    c = rgb(color)
    return png(size, size, lambda x, y: c)

def quad(colors, size=128):
    """Four coloured quarters, so puzzle pieces can be told apart."""
    cs = [rgb(c) for c in colors]
    half = size // 2
    return png(size, size, lambda x, y: cs[(y >= half) * 2 + (x >= half)])

def lineart(size=192):
    """Colouring page: white with a black frame, a circle and a cross (closed areas to fill)."""
    c, r = size / 2, size * 0.3
    def px(x, y):
        d = math.hypot(x - c, y - c)
        line = (x < 4 or y < 4 or x >= size - 4 or y >= size - 4 or abs(d - r) < 2
                or (d > r and (abs(x - c) < 2 or abs(y - c) < 2)))
        return (0, 0, 0) if line else (255, 255, 255)
    return png(size, size, px)

def wav(hz, ms, rate=8000):
    """16-bit mono tone with a short fade in and out."""
    n, fade, w = rate * ms // 1000, max(1, rate // 50), 2 * math.pi * hz / rate
    a = array.array('h', (int(9000 * min(1, i / fade, (n - i) / fade) * math.sin(w * i)) for i in range(n)))
    if sys.byteorder == 'big':
        a.byteswap()
    s = a.tobytes()
    return (b'RIFF' + struct.pack('<I', 36 + len(s)) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, rate, rate * 2, 2, 16)
            + b'data' + struct.pack('<I', len(s)) + s)

class _Bits:
    """H.264 bit writer: u(n), ue(v), byte alignment, raw bytes (when aligned), RBSP trailing bits + emulation prevention."""
    def __init__(self):
        self.out, self.acc, self.n = bytearray(), 0, 0
    def u(self, n, v):
        for i in range(n - 1, -1, -1):
            self.acc, self.n = (self.acc << 1) | ((v >> i) & 1), self.n + 1
            if self.n == 8:
                self.out.append(self.acc)
                self.acc = self.n = 0
    def ue(self, v):
        v += 1
        self.u(2 * v.bit_length() - 1, v)
    def align(self):
        while self.n:
            self.u(1, 0)
    def raw(self, data):
        self.out += data
    def rbsp(self):
        self.u(1, 1)
        self.align()
        res, zeros = bytearray(), 0
        for b in self.out:  # emulation prevention
            if zeros >= 2 and b <= 3:
                res.append(3)
                zeros = 0
            res.append(b)
            zeros = zeros + 1 if b == 0 else 0
        return bytes(res)

def _yuv(c):
    r, g, b = rgb(c)
    y = 16 + (65.7 * r + 129.1 * g + 25.1 * b) / 256
    u = 128 + (-37.9 * r - 74.5 * g + 112.4 * b) / 256
    v = 128 + (112.4 * r - 94.1 * g - 18.3 * b) / 256
    return [max(16, min(235, int(t))) for t in (y, u, v)]

def mp4(colors, w=64, h=64, fps=1):
    """Baseline H.264 (lossless I_PCM macroblocks, one solid colour per frame) in an MP4."""
    sps = _Bits(); sps.u(8, 0x67); sps.u(8, 66); sps.u(8, 0xC0); sps.u(8, 30)
    for v in (0, 0, 2, 1):
        sps.ue(v)
    sps.u(1, 0); sps.ue(w // 16 - 1); sps.ue(h // 16 - 1); sps.u(1, 1); sps.u(1, 1); sps.u(1, 0); sps.u(1, 0)
    sps = sps.rbsp()
    pps = _Bits(); pps.u(8, 0x68); pps.ue(0); pps.ue(0); pps.u(1, 0); pps.u(1, 0)
    for v in (0, 0, 0):
        pps.ue(v)
    pps.u(1, 0); pps.u(2, 0); pps.ue(0); pps.ue(0); pps.ue(0)  # qp/qs/chroma offsets, se(0)
    pps.u(1, 1); pps.u(1, 0); pps.u(1, 0)
    pps = pps.rbsp()
    samples = []
    for i, c in enumerate(colors):
        y, u, v = _yuv(c)
        s = _Bits(); s.u(8, 0x65); s.ue(0); s.ue(7); s.ue(0); s.u(4, 0); s.ue(i % 2)
        s.u(1, 0); s.u(1, 0); s.ue(0); s.ue(1)  # no_output/long_term, slice_qp_delta se(0), deblocking off
        for _ in range((w // 16) * (h // 16)):
            s.ue(25); s.align(); s.raw(bytes([y]) * 256 + bytes([u]) * 64 + bytes([v]) * 64)
        nal = s.rbsp()
        samples.append(struct.pack('>I', len(nal)) + nal)
    def box(t, *parts):
        d = b''.join(parts)
        return struct.pack('>I', 8 + len(d)) + t + d
    def full(t, ver_flags, *parts):
        return box(t, struct.pack('>I', ver_flags), *parts)
    n, dur = len(samples), len(samples) * 1000 // fps
    matrix = struct.pack('>9I', 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000)
    avcc = box(b'avcC', bytes([1, sps[1], sps[2], sps[3], 0xFF, 0xE1]), struct.pack('>H', len(sps)), sps,
               b'\x01', struct.pack('>H', len(pps)), pps)
    avc1 = box(b'avc1', b'\0' * 6, struct.pack('>HHH', 1, 0, 0), b'\0' * 12, struct.pack('>HHIIIH', w, h, 0x480000, 0x480000, 0, 1),
               b'\0' * 32, struct.pack('>Hh', 0x18, -1), avcc)
    def moov(offset):
        stbl = box(b'stbl', full(b'stsd', 0, struct.pack('>I', 1), avc1),
                   full(b'stts', 0, struct.pack('>III', 1, n, 1000 // fps)),
                   full(b'stsc', 0, struct.pack('>IIII', 1, 1, n, 1)),
                   full(b'stsz', 0, struct.pack('>II', 0, n), *[struct.pack('>I', len(x)) for x in samples]),
                   full(b'stco', 0, struct.pack('>II', 1, offset)))
        minf = box(b'minf', full(b'vmhd', 1, b'\0' * 8), box(b'dinf', full(b'dref', 0, struct.pack('>I', 1), full(b'url ', 1))), stbl)
        mdia = box(b'mdia', full(b'mdhd', 0, struct.pack('>IIIIHH', 0, 0, 1000, dur, 0x55C4, 0)),
                   full(b'hdlr', 0, b'\0' * 4, b'vide', b'\0' * 12, b'VideoHandler\0'), minf)
        tkhd = full(b'tkhd', 3, struct.pack('>IIIII', 0, 0, 1, 0, dur), b'\0' * 8, struct.pack('>hhhH', 0, 0, 0, 0), matrix,
                    struct.pack('>II', w << 16, h << 16))
        mvhd = full(b'mvhd', 0, struct.pack('>IIIIIH', 0, 0, 1000, dur, 0x10000, 0x100), b'\0' * 10, matrix, b'\0' * 24,
                    struct.pack('>I', 2))
        return box(b'moov', mvhd, box(b'trak', tkhd, mdia))
    ftyp = box(b'ftyp', b'isom', struct.pack('>I', 512), b'isomiso2avc1mp41')
    head = len(ftyp) + len(moov(0)) + 8
    return ftyp + moov(head) + box(b'mdat', *samples)

GAME_HTML = """<!doctype html><html lang="ar" dir="rtl"><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1"><title>%s</title>
<style>body{margin:0;height:100vh;display:flex;flex-direction:column;align-items:center;justify-content:center;
background:#e3f2fd;font-family:sans-serif}#b{width:140px;height:170px;border-radius:50%%;background:#e53935;border:0;
font-size:28px;color:#fff}</style></head><body><h2>%s</h2><p id="n">3</p><button id="b">🎈</button>
<script>
// Reports the win through the app's JS bridge "Ailati" (complete(stars) or reportScore(score)).
var left = 3;
function win(stars) {
  var a = window.Ailati;
  if (a && a.complete) a.complete(stars); else if (a && a.reportScore) a.reportScore(stars);
  else document.title = 'win:' + stars;
}
document.getElementById('b').onclick = function () {
  left--; document.getElementById('n').textContent = left;
  this.style.transform = 'scale(' + (0.6 + left * 0.15) + ')';
  if (left === 0) win(3);
};
</script></body></html>"""

def html5_zip(title):
    """Game package: index.html whose balloon, popped three times, reports 3 stars. Fixed dates keep the checksum stable."""
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, 'w', zipfile.ZIP_DEFLATED) as z:
        z.writestr(zipfile.ZipInfo('index.html', (2024, 1, 1, 0, 0, 0)), (GAME_HTML % (title, title)).encode())
    return buf.getvalue()
