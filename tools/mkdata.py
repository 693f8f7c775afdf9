#!/usr/bin/env python3
"""Writes every run-time resource of the game into src/main/resources.

Byte formats: as the game reads them (app.core.GameEngine.loadHeader, loadActorData,
loadEventTable, loadColorTable, loadTextTable and loadStrings; app.tilemap.TileMap.load;
game.sprite.SpriteSet.load with app.tileset.PngTileSet.read; app.sprite.SpriteLoader;
app.cache.Table.read; app.render.TileMap.load). There is no art: every picture is a flat-colour
rectangle (one colour per kind of thing), every sound a one-note MIDI file.
Usage: python3 tools/mkdata.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')


# ---------------------------------------------------------------- byte writers, PNG, MIDI

class W(bytearray):
    def b(self, *v): self.extend(struct.pack('>%db' % len(v), *v)); return self
    def B(self, *v): self.extend(struct.pack('>%dB' % len(v), *v)); return self
    def h(self, *v): self.extend(struct.pack('>%dh' % len(v), *v)); return self
    def H(self, *v): self.extend(struct.pack('>%dH' % len(v), *v)); return self
    def i(self, *v): self.extend(struct.pack('>%di' % len(v), *v)); return self
    def utf(self, s):
        d = s.encode('utf-8')   # no NUL and no supplementary characters: same as modified UTF-8
        self.h(len(d)); self.extend(d); return self


def png(w, h, fill, rects=()):
    """RGB PNG of w x h in colour fill, with (x, y, w, h, colour) rectangles painted over it."""
    px = [[fill] * w for _ in range(h)]
    for x0, y0, rw, rh, c in rects:
        for y in range(y0, y0 + rh):
            px[y][x0:x0 + rw] = [c] * rw
    raw = b''.join(b'\0' + b''.join(struct.pack('>I', c)[1:] for c in row) for row in px)

    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def midi(notes, program=0, ticks=96):
    """Format-0 MIDI file playing notes (key, length in ticks) one after another."""
    def var(n):
        out = [n & 0x7f]
        while n > 0x7f:
            n >>= 7
            out.insert(0, (n & 0x7f) | 0x80)
        return bytes(out)
    trk = b'\0\xff\x51\x03\x07\xa1\x20' + b'\0' + bytes([0xc0, program])
    for key, length in notes:
        trk += b'\0' + bytes([0x90, key, 100]) + var(length) + bytes([0x80, key, 0])
    trk += b'\0\xff\x2f\0'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, ticks)
            + b'MTrk' + struct.pack('>I', len(trk)) + trk)


def tileset(frames, fill=0x000000):
    """Format-0 tile set, as app.tileset.PngTileSet.read reads it: frames (colour, w, h, extra
    rects) laid in one row."""
    x, rects, pos = 0, [], []
    for c, w, h, extra in frames:
        rects.append((x, 0, w, h, c))
        rects += [(x + ex, ey, ew, eh, ec) for ex, ey, ew, eh, ec in extra]
        pos.append(x)
        x += w
    img = png(x, max(f[2] for f in frames), fill, rects)
    out = W().b(0).h(len(frames))
    for c, w, h, e in frames:
        out.h(w, h)
    for p in pos:
        out.h(p, 0)
    out.b(1).h(0).i(len(img))
    return out + img


def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------- sprites (game.sprite.SpriteSet.load)

BANK = []          # the one sprite bank: (colour, w, h, extra rects) frames


def frame(c, w, h, extra=()):
    key = (c, w, h, tuple(extra))
    if key not in BANK:
        BANK.append(key)
    return BANK.index(key)


def part(c, w, h, dx, dy, t=0):
    return (frame(c, w, h), dx, dy, t)


NOBOX = (0, 0, 0, 0)
# Body boxes reach around the feet: GameCanvas blocks a mover's feet point against them, so a
# box half as wide again as the body keeps two bodies from overlapping.
FOOT = (-13, -14, 13, 6)


class SpriteSet:
    def __init__(self):
        self.actions, self.boxes, self.seqs = [], [NOBOX], []

    def box(self, b):
        if b not in self.boxes:
            self.boxes.append(b)
        return self.boxes.index(b)

    def action(self, parts, pose=NOBOX, attack=NOBOX):
        a = (tuple(parts), self.box(pose), self.box(attack))
        if a not in self.actions:
            self.actions.append(a)
        return self.actions.index(a)

    def seq(self, steps):
        """steps: (action, ticks, A hit strength, B miss ticks, C px per tick, D frame command)."""
        self.seqs.append(steps)
        return len(self.seqs) - 1

    def encode(self):
        o = W().h(1, 0).h(0).b(0)                       # one part: bank 0, no sub/extra ids
        o.h(len(BANK)).i(*range(len(BANK)))             # cell ref k = bank 0, frame k
        o.h(len(self.actions))
        for p, pose, att in self.actions:
            o.B(pose, att)
        o.b(*[len(p) for p, _, _ in self.actions])
        starts = [0]
        for p, _, _ in self.actions:
            starts.append(starts[-1] + len(p))
        o.h(*starts).h(starts[-1])
        for p, _, _ in self.actions:
            for f, dx, dy, t in p:
                o.i(t << 28 | f << 18 | (dx & 0x1ff) << 9 | (dy & 0x1ff))
        o.h(len(self.seqs)).b(*[0] * len(self.seqs)).b(*[len(s) for s in self.seqs])
        starts = [0]
        for s in self.seqs:
            starts.append(starts[-1] + 2 * len(s))
        o.h(*starts).h(starts[-1] // 2)
        for s in self.seqs:
            for a, ticks, A, B, C, D in s:
                o.H(a | ticks << 10, A | B << 4 | C << 8 | D << 12)
        o.h(len(self.boxes), len(self.boxes))           # pose and overlay share one box list
        for b in self.boxes + self.boxes:
            o.h(*b)
        return o.h(0)


def st(a, ticks=1, A=0, B=0, C=0, D=0):
    return (a, ticks, A, B, C, D)


def directional(s, make):
    """Three sequences, side (drawn mirrored for rotation 0), up, down, from make(dir)."""
    return [s.seq(make(d)) for d in ('side', 'up', 'down')]


FACE = {'side': (4, -20, 4, 4), 'up': (-4, -24, 8, 3), 'down': (-2, -18, 4, 4)}


def body(col, mark, w, h, d, dy=0):
    fx, fy, fw, fh = FACE[d]
    return [part(col, w, h, -w // 2, -h + dy), part(mark, fw, fh, fx, fy + (24 - h) + dy)]


def swipe(col, d, big=False):
    n = 8 if big else 0
    return {'side': part(col, 20 + n, 6 + n // 2, 8, -16 - n // 4),
            'up': part(col, 6 + n // 2, 20 + n, -3 - n // 4, -44 - n),
            'down': part(col, 6 + n // 2, 20 + n, -3 - n // 4, 0)}[d]


def reach(d, r, big=False):
    n = 8 if big else 0
    return {'side': (4, -22 - n // 2, r + n, -2 + n // 2), 'up': (-10 - n // 2, -r - 18 - n, 10 + n // 2, -14),
            'down': (-10 - n // 2, -8, 10 + n // 2, r - 6 + n)}[d]


def unit_set(col, mark, hit_col, w, h, reach_px, n_seqs, walk_c):
    """Hero (71 sequences) or enemy (51) set; both index sequences by Hero/Enemy.resolveFrame."""
    s = SpriteSet()
    pose = FOOT
    idle = lambda d: [st(s.action(body(col, mark, w, h, d), pose), 4)]
    walk = lambda d: [st(s.action(body(col, mark, w, h, d), pose), 2, C=walk_c),
                      st(s.action(body(col, mark, w, h, d, -1), pose), 2, C=walk_c)]

    def attack(d, big=False):
        b = body(col, mark, w, h, d)
        strike = s.action(b + [swipe(0xffffa0 if big else 0xffffff, d, big)], pose, reach(d, reach_px, big))
        if n_seqs == 71:
            return [st(s.action(b, pose), 1), st(strike, 2, A=1 if big else 0, B=1, C=1, D=11 if big else 0),
                    st(s.action(b, pose), 3, D=12 if big else 0)]
        # Enemy: an attack box hits once per step, so the strike is one tick, after a wind-up (blade
        # raised) and before a long recovery. Step 0 passes on the tick the attack starts and its
        # command never runs, so the wind-up's second step names the attacker the HUD target (13).
        raised = s.action(b + [part(0xe0e0e0, 4, 8, -2, -h - 8)], pose)
        return [st(raised, 1), st(raised, 5, D=13), st(strike, 1, A=1 if big else 0, B=1, C=1, D=11 if big else 0),
                st(s.action(b, pose), 6, D=12 if big else 0)]
    hit = lambda c: (lambda d: [st(s.action(body(hit_col, mark, w, h, d), pose), 2, C=c),
                                st(s.action(body(col, mark, w, h, d), pose), 1, C=c)])
    dead = lambda d: [st(s.action([part(col, w, 4, -w // 2, -4)]), 9)]
    # The hero falls, then the screen fades out to red (9). A fade-out holds until a fade-in, but a
    # sequence loops and each pass starts the fade again from clear, so the red holds ~1 minute.
    def fall(d):
        half, flat = s.action([part(col, w, h // 2, -w // 2, -h // 2)]), s.action([part(col, w, 4, -w // 2, -4)])
        return [st(half, 1), st(half, 4), st(flat, 31, D=9)] + [st(flat, 31)] * 30
    run = lambda d: [st(s.action(body(col, mark, w, h, d), pose), 1, C=10) for _ in range(4)]
    glow = lambda d: [st(s.action(body(c, mark, w, h, d), pose), 3) for c in (0xffd700, col) * 3]
    big = lambda d: attack(d, True)
    ghost = lambda d: [st(s.action(body(0xa0c0ff, mark, w, h, d)), 2), st(s.action(body(col, mark, w, h, d), pose), 2)]
    if n_seqs == 71:   # Hero: idle, walk, run, skills 3-6 (9-20), hit 7/8/9 (21-29), death 11 (30-32),
        plan = [idle, walk, run, attack, big, attack, attack, hit(1), hit(2), hit(3), fall]
        plan += [attack] * 6 + [big, glow]     # skills 13-19 (33-53), stage-up 20 (54-56)
    else:              # Enemy: idle, walk, attacks 3-6 (6-17), hit 7/8/9 (18-26), death 11 (27-29)
        plan = [idle, walk, attack, big, attack, attack, hit(1), hit(2), hit(3),
                # the dying bandit stops being the HUD target (14; step 0's command never runs)
                lambda d: [st(s.action([part(col, w, h - 6 * k, -w // 2, -h + 6 * k)]), 3, D=14 if k == 1 else 0)
                           for k in range(3)],
                dead] + [idle] * 6
    for make in plan:
        directional(s, make)
    if n_seqs == 71:   # 57-67 unused, 68-70 dodge (animation 21)
        for _ in range(11):
            s.seq(idle('down'))
        directional(s, ghost)
    assert len(s.seqs) == n_seqs
    return s


def hero_set():
    return unit_set(0x2040e0, 0xffffff, 0x90a0ff, 16, 24, 30, 71, 6)


def enemy_set():
    return unit_set(0xd02020, 0x400000, 0xff9090, 16, 20, 24, 51, 2)


def breakable_set():
    s = SpriteSet()
    pose = FOOT
    crate = lambda dx: [part(0x8b5a2b, 16, 16, -8 + dx, -16), part(0x5a3a1a, 16, 2, -8 + dx, -9)]
    for make in ([st(s.action(crate(0), pose), 4)],                                   # 0-2 idle
                 [st(s.action(crate(1), pose), 1), st(s.action(crate(-1), pose), 1)],  # 3-5 hit
                 [st(s.action([part(0x8b5a2b, 16, 16 - 5 * k, -8, -16 + 5 * k)], pose), 2) for k in range(3)],
                 [st(s.action([part(0x5a3a1a, 16, 4, -8, -4)]), 4)]):                 # 9-11 broken
        for _ in range(3):
            s.seq(make)
    return s


def chaser_set():
    s = SpriteSet()
    pose = (-4, -8, 4, 0)
    bug = lambda dy: [part(0xf0d020, 8, 8, -4, -8 + dy), part(0x000000, 2, 2, 1, -6 + dy)]
    for _ in range(3):
        s.seq([st(s.action(bug(0), pose), 4)])
    for _ in range(3):
        s.seq([st(s.action(bug(-(k % 2)), pose), 1, C=2) for k in range(8)])
    return s


def digit(col, ch):
    """Damage digits have no art: digit n is a bar n + 2 px tall, '+' and '-' flat bars."""
    if ch in '+-':
        return part(col, 6, 2, 0, -4)
    n = int(ch)
    return part(col, 6, n + 2, 0, -n - 2)


def default_set():
    s = SpriteSet()
    empty = s.action([])
    ring = lambda c: [part(c, 24, 2, -12, -30), part(c, 24, 2, -12, 0), part(c, 2, 30, -12, -30),
                      part(c, 2, 30, 10, -30)]
    for n in range(37):
        if n == 6:      # dodge after-image (Hero.onCollide through spriteIds[7])
            s.seq([st(s.action([part(0xffffff, 4, 4, -10 + 8 * k, -24 + 6 * k)]), 2) for k in range(3)])
        elif n == 8:    # guard on
            s.seq([st(s.action(ring(0x80ffff)), 3), st(s.action(ring(0x40c0ff)), 3)])
        elif n == 9:    # guard hit
            s.seq([st(s.action(ring(c)), 2) for c in (0xffffff, 0x80ffff, 0xffffff)])
        elif 13 <= n <= 36:   # damage digits 0-9, +, - (13-24 white, 25-36 yellow crits), rising
            col = 0xffffff if n < 25 else 0xffff00
            ch = '0123456789+-'[(n - 13) % 12]
            p = digit(col, ch)
            s.seq([st(s.action([(p[0], p[1], p[2] - 30 - 2 * k, 0)]), 1) for k in range(8)])
        else:
            s.seq([st(empty, 4)])
    return s


ITEM_COLOURS = {   # icon colour per item key
    'g0': 0xff6080, 'g1': 0x4080ff, 'g2': 0xffd700, 'g3': 0xf5deb3, 'g4': 0x9acd32, 'g5': 0x909090,
    'g6': 0xffff40, 'e0': 0xc0c0d0, 'e1': 0xe0e0ff, 'e2': 0x808040, 'e3': 0x40c080,
    's0': 0xffffff, 's1': 0x40ffa0, 's2': 0xff8000, 's3': 0x800000, 's51': 0xffd700}
ICON, GROUND = {}, {}


def items_set():
    s = SpriteSet()
    for k, c in ITEM_COLOURS.items():
        edge = [(0, 0, 12, 1, 0x000000), (0, 11, 12, 1, 0x000000)]
        ICON[k] = s.seq([st(s.action([(frame(c, 12, 12, edge), -6, -6, 0)]), 4)])
        GROUND[k] = s.seq([st(s.action([(frame(c, 12, 12, edge), -6, -12 - dy, 0)]), 3) for dy in (0, 2)])
    return s


def npc_set():
    s = SpriteSet()
    pose = FOOT
    for col, mark in ((0x9030c0, 0xffffff), (0xff8c00, 0x603000)):   # 0 shop keeper, 1 buyer
        s.seq([st(s.action([part(col, 16, 24, -8, -24), part(mark, 8, 6, -4, -12)], pose), 8)])
    s.seq([st(s.action([part(0x00d0d0, 12, 20, -6, -20), part(c, 12, 4, -6, -24)], pose), 6)
           for c in (0xffffff, 0x80ffff)])                               # 2 save point
    return s


# set ids: 0 hero, 1 enemy, 2 breakable, 3 chaser, 4 default (effects, digits), 5 items, 6 NPCs
HERO, ENEMY, BREAK, CHASER, DEFAULT, ITEMS, NPCS = range(7)
# header templates: (sprite set slot, actorType); spriteIds[7] is the dodge effect set
TEMPLATES = [(HERO, 0), (ENEMY, 1), (BREAK, 2), (DEFAULT, 3), (NPCS, 4), (DEFAULT, 5), (DEFAULT, 6),
             (DEFAULT, 7), (CHASER, 9), (ITEMS, 7), (CHASER, 10), (CHASER, 11), (DEFAULT, 8)]
T_HERO, T_ENEMY, T_BREAK, T_QUEUE, T_NPC, T_REGION, T_TURRET, T_PICKUP, T_CHASER, T_ITEMS = range(10)


def sprites():
    sets = [hero_set(), enemy_set(), breakable_set(), chaser_set(), default_set(), items_set(), npc_set()]
    body_ = W()
    offs = [0]
    for s in sets:
        body_ += s.encode()
        offs.append(len(body_))
    bank = tileset(BANK)
    return W().h(len(sets), 1).i(*offs) + body_ + W().i(0, len(bank)) + bank


# ---------------------------------------------------------------- map (30 x 40 tiles of 16 px)

COLS, ROWS = 30, 40
FLOOR, GRASS, WALL, WATER, PATH, SAND = range(6)
TILE_COLOURS = [(0x5a8a3c, ()), (0x5a8a3c, ((0, 0, 8, 8, 0x6b9b4a), (8, 8, 8, 8, 0x6b9b4a))),
                (0x505050, ((0, 0, 16, 1, 0x707070), (0, 15, 16, 1, 0x303030))), (0x2a5caa, ()),
                (0xb09060, ()), (0xc8b078, ())]


def level():
    tiles = [[FLOOR] * COLS for _ in range(ROWS)]
    def fill(x0, y0, x1, y1, t):
        for y in range(y0, y1 + 1):
            for x in range(x0, x1 + 1):
                tiles[y][x] = t
    for y in range(ROWS):
        for x in range(COLS):
            if (x + y) % 7 == 0:
                tiles[y][x] = GRASS
    fill(1, 9, 28, 9, PATH); fill(13, 10, 16, 24, PATH)       # village road, road south
    fill(15, 21, 28, 38, SAND)                                 # camera-zone arena
    fill(20, 11, 25, 15, WATER)                                # pond, fenced by a region trigger
    for wall in ((0, 0, 29, 0), (0, 39, 29, 39), (0, 0, 0, 39), (29, 0, 29, 39),   # border
                 (3, 2, 16, 2),                                # counter behind the NPCs
                 (1, 20, 12, 20), (17, 20, 28, 20),            # wall between village and wilds
                 (14, 25, 14, 38), (9, 31, 10, 32)):           # arena wall, a rock
        fill(*wall, WALL)
    coll = bytes(2 if t == WALL else 0 for row in tiles for t in row)
    m = W().h(COLS, ROWS).b(16, 16, 0, 0) + bytes(t for row in tiles for t in row) + b'\xff' * len(coll) + coll
    bg = W().b(1).h(0).h(0).B(len(TILE_COLOURS))
    for k in range(len(TILE_COLOURS)):
        bg.b(0, k)
    bg.B(len(TILE_COLOURS))
    for k in range(len(TILE_COLOURS)):
        bg.b(k, 0)
    obj = W().b(0).b(0).b(0)
    ts = tileset([(c, 16, 16, e) for c, e in TILE_COLOURS])
    return (W().b(0).i(0) + W().b(1).i(0, len(m)) + m + W().B(1).i(0, len(bg)) + bg
            + W().b(1).i(0, len(obj)) + obj + W().i(0, len(ts)) + ts)


def px(tx, ty):
    """Feet position of an actor standing on tile (tx, ty)."""
    return tx * 16 + 8, ty * 16 + 15


def rec(tpl, ident, flags, sset, seqn, pos, rect=(0, 0, 0, 0), rot=3, extra=()):
    return [tpl, ident, flags, 0, 100, -1, sset, seqn, pos[0], pos[1]] + list(rect) + [0, rot] + list(extra)


def enemy_words(role, trigger, queue, drop, respawns, detect=96):
    # [16] role [17] appear trigger [18] param [19] watched [20] queue [21] delay [22] -
    # [23,24] detect radius/width [25,26] approach radius/width [27] approach % [28] chase %
    # [29] respawns [30] respawn delay [31] drop row [32] drop % [33] death anim [34] hero bonus
    return [role, trigger, 0, -1, queue, 10, 0, detect, 360, 24, 360, 20, 100, respawns, 60, drop, 100, 0, 5]


CREATE, SOLID, VISIBLE, SAVED = 0x2, 0x8, 0x10, 0x20
ARENA = (240, 336, 479, 639)
ACTORS = [   # index = actor id; SAVED actors keep their state in a save (GameEngine.saveScene)
    rec(T_HERO, 0, CREATE | VISIBLE, HERO, 1, px(8, 7), rot=2, extra=[0]),
    # NPCs: plain triggers without flag 8 (Actor.collidesWith lets flag 8 through, and
    # GameCanvas finds the NPC in front of the hero with that test). [16] function, [17] talk, [18] task
    rec(T_NPC, 1, CREATE | VISIBLE, NPCS, 0, px(6, 4), extra=[0, 0, 0]),  # shop keeper: shop row 0, gives task 0
    rec(T_NPC, 2, CREATE | VISIBLE, NPCS, 1, px(10, 4), extra=[-1, 1]),   # buyer: sell mode
    rec(T_NPC, 3, CREATE | VISIBLE, NPCS, 2, px(14, 4), extra=[-2, 2]),   # save point
    rec(T_BREAK, 4, CREATE | SOLID | VISIBLE | SAVED, BREAK, 0, px(4, 12), extra=enemy_words(2, 0, -1, 1, 0)),
    rec(T_PICKUP, 5, CREATE | SOLID | VISIBLE | SAVED, ITEMS, 0, px(11, 12), extra=[0, 6, 30000]),   # 碎银
    rec(T_CHASER, 6, CREATE | SOLID | VISIBLE, CHASER, 0, px(22, 6)),
    rec(T_REGION, 7, CREATE | SOLID, -1, 0, px(22, 13), rect=(320, 176, 415, 255)),       # the pond
    rec(T_ENEMY, 8, CREATE | SOLID | VISIBLE | SAVED, ENEMY, 0, px(6, 27), extra=enemy_words(1, 0, -1, 0, 3)),
    # ActionQueue: kind 1 (hero inside the rect), then var 200 = 1; var 201 = 1 once its wave is done
    rec(T_QUEUE, 9, CREATE | SAVED, -1, 0, px(22, 30), rect=ARENA, extra=[1, 0, 0, 0, 0, 200, 1, 201, 1]),
    rec(T_ENEMY, 10, CREATE | SOLID | SAVED, ENEMY, 0, px(22, 33), rot=2, extra=enemy_words(1, 1, 9, 2, 0, 160)),
    # Turret camera zone: tags [17] left [18] right [15] top [16] bottom take the rect's edges
    rec(T_TURRET, 11, CREATE, -1, 0, px(22, 30), rect=(240, 320, 480, 640), rot=1, extra=[1, 1, 1]),
]


def actors():
    recs = W()
    offs = [0]
    for r in ACTORS:
        recs.h(*r)
        offs.append(len(recs))
    return W().h(0, 0).i(0).h(0).h(len(ACTORS)).i(*offs) + recs + W().b(0)


def header():
    o = W().b(1).i(0, len(actors())).h(COLS * 16, ROWS * 16, 0).h(DEFAULT, 7, 1, 0)
    o.h(7, *range(7)).b(len(TEMPLATES))
    for slot, typ in TEMPLATES:
        o.h(slot, typ).b(0, 0, 0)
    return o


# ---------------------------------------------------------------- tables (app.cache.Table.read)

def cell(o, t, v):
    if t == 0: o.b(v)
    elif t == 1: o.h(v)
    elif t == 2: o.i(v)
    elif t == 3: o.utf(v)
    elif t == 4: o.h(len(v)).b(*v)
    elif t == 5: o.h(len(v)).h(*v)
    elif t == 6: o.h(len(v)).i(*v)
    elif t == 7: o.b(1 if v else 0)


def table(name, types, rows):
    o = W().utf(name).h(len(types)).b(*types).h(len(rows))
    for r in rows:
        o.utf(r[0])
        assert len(r) - 1 == len(types), name
        for t, v in zip(types, r[1:]):
            cell(o, t, v)
    return o


def icon(k):
    return [T_ITEMS, ICON[k]]


def ground(k):
    return [T_ITEMS, GROUND[k]]


def tables():
    no = [-1]
    role = table('role', [3, 3, 0, 2, 2, 1, 1, 2, 2, 2, 0, 1, 5, 5, 0, 0], [
        # name desc type hp mp attack defense inner-power intellect guard dodge% speed tiles skills stage regen%
        ['hero', '方寒语', '青石村少年，习得一身剑法。', 0, 300, 60, 20, 10, 100, 0, 60, 10, 6, [0, 2], [0, 1, 2], 0, 5],
        ['bandit', '山贼', '盘踞城外的山贼。', 1, 60, 10, 12, 0, 20, 0, 0, 0, 2, [3], no, 0, 0],
        ['crate', '木箱', '装着杂物的木箱。', 2, 30, 1, 0, 0, 0, 0, 0, 0, 0, no, no, 0, 0]])

    def skill(name, desc, power, flat, crit_div, mp, level, cd, target, flag, bind, k, crit):
        return [name, name, desc, power, flat, crit_div, mp, level, cd, target, -1, no, no, 0, flag,
                no, no, no, bind, icon(k), crit, no]
    skills = [skill('青锋剑法', '青锋剑法：基础剑招，连击制敌。', 100, 10, 50, 0, 0, 0, 0, 3, False, 's0', 10),
              skill('踏雪无痕', '轻功：开启后可双击方向键冲刺，并有几率闪避。', 0, 0, 1, 0, 10, 0, 3, 0, True, 's1', 0),
              skill('烈焰掌', '烈焰掌：消耗内力二十，威力强大，可设为快捷键。', 150, 20, 50, 20, 0, 20, 0, 4, True, 's2', 20),
              skill('山贼刀法', '山贼的粗浅刀法。', 100, 3, 1, 0, 0, 0, 0, 3, False, 's3', 0)]
    while len(skills) < 51:   # Hero plays skill 51 for the stage-up animation (Hero:73, 91-96)
        skills.append(skill('无', '', 0, 0, 1, 0, 0, 0, 0, 0, False, 's3', 0))
    skills.append(skill('破境', '突破境界。', 0, 0, 1, 0, 0, 0, 0, 20, False, 's51', 0))
    skill_t = table('skill', [3, 3, 1, 1, 2, 2, 0, 1, 0, 1, 5, 5, 0, 0, 4, 4, 4, 7, 4, 0, 4], skills)

    def goods(k, name, desc, bind, use, typ, hp, mp, price, recipe=-1, kind=-1):
        return [name, name, desc, bind, use, typ, hp, mp, 0, 0, 0, 0, icon(k), ground(k), ground(k),
                price, recipe, kind]
    goods_t = table('goods', [3, 3, 7, 7, 0, 1, 1, 1, 1, 1, 1, 4, 4, 4, 2, 1, 0], [
        goods('g0', '金创药', '疗伤良药，恢复生命一百点。', True, True, 0, 100, 0, 200),
        goods('g1', '回气丹', '恢复内力四十点。', True, True, 0, 0, 40, 300),
        goods('g2', '凝元丹', '突破境界的丹药。内功强度达到境界边缘时服用，可晋升下一境界。', False, True, 0, 0, 0, 2000, kind=0),
        goods('g3', '回气丹方', '配方：两株灵芝可炼制一颗回气丹。', False, False, 1, 0, 0, 500, recipe=0),
        goods('g4', '灵芝', '炼丹材料。', False, False, 2, 0, 0, 100),
        goods('g5', '铁矿石', '锻炼装备的材料。', False, False, 2, 0, 0, 150),
        goods('g6', '碎银', '散碎银两。', False, False, 3, 0, 0, 1)])     # money: +1 x 1000

    def equip(k, name, desc, hp, att, dfn, slot, forge, level, forgeable, price):
        return [name, name, desc, hp, att, dfn, 0, 0, slot, forge, level, forgeable, icon(k), ground(k),
                ground(k), price]
    equip_t = table('equip', [3, 3, 1, 1, 1, 0, 1, 0, 1, 0, 7, 4, 4, 4, 2], [
        equip('e0', '青钢剑', '寻常青钢打造的长剑。可锻炼。', 0, 5, 0, 0, 0, 0, True, 800),
        equip('e1', '青钢剑·一阶', '锻炼过的青钢剑，锋利许多。', 0, 8, 0, 0, -1, 1, False, 1200),
        equip('e2', '布衣', '粗布缝制的衣裳。', 0, 0, 4, 1, -1, 0, False, 600),
        equip('e3', '玉佩', '温润的玉佩，佩之可增生命。', 10, 0, 0, 2, -1, 0, False, 1000)])
    jj_t = table('jj', [3, 3, 2, 2, 0, 5], [
        ['jj0', '凝气境', '初窥门径。', 100, 150, 2, no], ['jj1', '筑基境', '根基已成。', 300, 400, 2, no],
        ['jj2', '真罡境', '真气外放。', 800, 1000, 2, no], ['jj3', '归元境', '返璞归真。', 2000, 2500, 2, no],
        ['jj4', '天人境', '天人合一。', 30000, 32000, 1, no]])
    drop_t = table('drop', [5, 5], [['bandit', [6], no], ['crate', [4, 5, 0], no], ['wave', [6], [0]]])
    formula = [1] * 9
    gf_t = table('goodsFormula', formula, [['回气丹', 4, 2, -1, 0, -1, 0, -1, 0, 1]])
    ef_t = table('equipFormula', formula, [['青钢剑·一阶', 5, 2, -1, 0, -1, 0, -1, 0, 1]])
    bullet_t = table('bullet', [7, 4, 4, 4, 0, 1, 1, 0, 4, 4, 4], [])
    shop_t = table('shop', [5, 5], [['shop0', [0, 2, 3], [0, 1, 2, 3, 4, 5]]])
    book_t = table('book', [7, 3, 3, 5], [
        ['book0', True, '江湖志·卷一', '青石村坐落于群山之间，村外山贼横行。少年方寒语自幼习剑，立誓护佑乡里。' * 6, [0]]])
    ts = [role, skill_t, goods_t, equip_t, jj_t, drop_t, gf_t, ef_t, bullet_t, shop_t, book_t]
    offs = [0]
    for t in ts:
        offs.append(offs[-1] + len(t))
    out = W().h(len(ts)).i(*offs)
    for t in ts:
        out += t
    return out


# ---------------------------------------------------------------- texts, strings, colours, events

def talk(s):
    """Text with control codes: '|' newline, '{y}' '{r}' '{g}' colour (colors.dat row), '{w}' white."""
    ctl, text, i = [], '', 0
    while i < len(s):
        if s[i] == '|':
            ctl += [len(text), 0, 0]; i += 1
        elif s[i] == '{':
            c = s[i + 1]
            ctl += [len(text), 3, 0] if c == 'w' else [len(text), 2, 'yrg'.index(c)]
            i += 3
        else:
            text += s[i]; i += 1
    return ctl, text


TALKS = [('掌柜', ['客官里边请！小店{y}药品{w}、{y}兵器{w}应有尽有。', '银两不够的话，|去城外打打{r}山贼{w}吧。']),
         ('收货商', ['我收购各种货物，价钱公道，|按原价的{y}四分之一{w}算。']),
         ('灵石', ['一块泛着微光的灵石。|在此可以{g}保存进度{w}。'])]


def texts():
    o = W().h(len(TALKS)).i(*[0] * (len(TALKS) + 1))
    for k, (name, lines) in enumerate(TALKS):
        o.h(1, k).utf(name).h(len(lines))
        for line in lines:
            ctl, text = talk(line)
            o.h(len(ctl))
            if ctl:
                o.h(*ctl)
            o.utf(text)
    return o


def events():
    task = ['初入江湖', '城外山贼横行，击败他们，保护青石村的安宁。', '山贼已被击退。', '']
    o = W().h(0).h(1).B(0).b(0)
    for s in task:
        o.utf(s)
    return o.b(0, 0, 0, 0)


# ---------------------------------------------------------------- UI layout (app.render.TileMap.load)

ENTRIES, IMAGES = [], {}   # entries: short lists; images: colour -> [id, max w, max h]


def entry(v):
    v = tuple(v)
    if v not in ENTRIES:
        ENTRIES.append(v)
    return ENTRIES.index(v)


class Cell:
    """A layout cell drawn or centred at (ox, oy); elements are given by absolute top-left."""
    def __init__(self, ox=120, oy=160):
        self.o, self.t = (ox, oy), []

    def r(self, x, y, w, h):
        self.t += [entry([-1, 0, 0, 0, w, h]), x - self.o[0] + w // 2, y - self.o[1] + h // 2]
        return self

    def img(self, colour, x, y, w, h, o=None):
        o = o or self.o
        im = IMAGES.setdefault(colour, [len(IMAGES), 0, 0])
        im[1], im[2] = max(im[1], w), max(im[2], h)
        self.t += [entry([im[0], 0, 0, w, h]), x - o[0] + w // 2, y - o[1] + h // 2]
        return self


def at(cx, cy, colour, w, h):
    """One image centred on (cx, cy) of a cell drawn at (cx, cy)."""
    return Cell(cx, cy).img(colour, cx - w // 2, cy - h // 2, w, h)


def anim(cx, cy, colours, w, h):
    """Animated cell: row 0 holds one triple, so cellLength (3 shorts) plays rows 0-2."""
    return [at(cx, cy, c, w, h) for c in colours]


def layer0():
    title = Cell().img(0x203060, 20, 30, 200, 56).img(0xc0a040, 30, 40, 180, 36).img(0x302010, 40, 232, 160, 56)
    title.r(70, 240, 100, 40)   # [0]: where the selected entry's icon and the animation are drawn
    icons = [at(120, 260, c, 90, 32) for c in (0x40a040, 0x4060c0, 0xa0a040, 0x40a0a0,
             0xe0e0e0, 0x606060, 0xe0c0e0, 0x604060, 0xc04040, 0xc08040)]
    arrows = [Cell(120, 260).img(c, 56, 254, 8, 12) for c in (0xffffff, 0xffff80, 0xffff00)]
    walkers = [Cell(0, 0).img(0xd02020, -8, -20, 16, 20) for _ in range(3)]
    hlp = Cell().r(10, 20, 220, 276).r(10, 24, 220, 20).r(16, 48, 196, 232).r(110, 34, 20, 10).r(110, 284, 20, 10)
    up, down = at(120, 39, 0x604020, 12, 6), at(120, 289, 0x604020, 12, 6)
    save = Cell().r(10, 30, 220, 244).r(10, 36, 220, 20).r(20, 64, 200, 96).r(20, 168, 200, 96)
    for y in (68, 172):
        for k in range(4):
            save.r(26, y + 22 * k, 190, 20)
    save.img(0x604020, 10, 36, 220, 20)
    return [[], [title], [], [hlp, up, down], icons, arrows, walkers, [save]]


def layer1():
    hud = Cell().img(0x202020, 0, 0, 122, 42)
    hud.r(0, 0, 240, 320).r(0, 0, 120, 40).r(4, 44, 14, 14)
    for k in range(7):
        hud.r(20 + 16 * k, 44, 14, 14)       # [3..9] spare buff rects
    hud.r(0, 60, 240, 4).r(4, 64, 232, 60).r(4, 126, 232, 40).r(0, 0, 1, 1).r(0, 0, 1, 1)
    hud.r(0, 280, 240, 40).r(130, 6, 104, 10)  # [15] quick-slot panel, [16] target HP bar
    # rects are centred on the avatar area [1], images are drawn at the portrait rect [0]
    avatar = Cell(60, 20).r(2, 2, 36, 36).r(100, 34, 20, 20).r(42, 6, 74, 8).r(42, 18, 74, 8)
    avatar.img(0x2040e0, 4, 4, 32, 32, (20, 20)).img(0xffffff, 24, 12, 6, 6, (20, 20))
    slots = Cell(120, 300).img(0x303030, 0, 280, 240, 40)
    for k in range(6):
        slots.r(6 + 38 * k, 284, 32, 32).img(0x707070, 6 + 38 * k, 284, 32, 32)
    slots.r(188, 262, 46, 16)                 # [6] guard gauge
    cols = [[], [hud], [avatar], [at(79, 10, 0xe02020, 74, 8)], anim(79, 22, (0x3070ff, 0x4080ff, 0x5090ff), 74, 8),
            [at(79, 22, 0x404050, 74, 8)], [Cell(0, 0).img(0xffffff, 3, -5, 3, 10)], [slots],
            anim(211, 270, (0x40c0c0, 0x60e0e0, 0x80ffff), 46, 16), [at(11, 51, 0x40ff40, 14, 14)],
            [], [], [], [], [at(0, 0, 0xc0c0c0, 10, 10), at(0, 0, 0xff4040, 10, 10)],
            [at(0, 0, 0xffc040, 10, 10), at(0, 0, 0xff4040, 10, 10)],
            [at(182, 11, 0x400000, 104, 10), at(182, 11, 0xff2020, 104, 10)],
            [Cell().r(0, 140, 240, 30).r(0, 140, 240, 30), at(120, 155, 0x602060, 240, 30),
             at(120, 155, 0x903090, 240, 30)]]
    return cols


def layer2():
    O = (120, 172)                 # centre of the panel area, main layout entry [9]
    main = Cell().r(0, 0, 240, 320).r(0, 0, 240, 50).r(4, 296, 22, 22)
    for k in range(6):
        main.r(6 + 38 * k, 4, 36, 36)
    main.r(4, 52, 232, 240).r(0, 298, 240, 20)
    tab_icons = [at(0, 0, c, 24, 24) for c in (0x2040e0, 0xff8000, 0xc0c0d0, 0xff6080, 0x4060c0,
                                               0xc0a463, 0x808080)]
    P = lambda: Cell(*O)
    X = lambda v: O[0] + v      # panel-local to absolute
    Y = lambda v: O[1] + v
    char = P().r(X(-116), Y(-120), 232, 240).r(X(-116), Y(-120), 232, 150).r(X(-116), Y(34), 232, 86)
    char.r(X(-112), Y(-114), 52, 52).r(X(-112), Y(-58), 52, 16)
    rows = {}
    for i, k in enumerate((5, 7, 9, 11, 13, 21, 15, 17)):
        rows[k] = (X(-56), Y(-117 + 18 * i), 64, 16)
        rows[k + 1] = (X(10), Y(-117 + 18 * i), 100, 16)
    rows[19] = rows[20] = (X(0), Y(0), 1, 1)
    for k in range(5, 23):
        char.r(*rows[k])
    skills = P().r(X(-116), Y(-120), 232, 240).r(X(-116), Y(-120), 232, 156).r(X(-116), Y(40), 232, 80)
    skills.r(X(-112), Y(-116), 80, 18).r(X(-30), Y(-116), 140, 18).r(X(-112), Y(-94), 80, 18).r(X(-30), Y(-94), 140, 18)
    for i in range(5):
        skills.r(X(-112), Y(-72 + 21 * i), 20, 20).r(X(-88), Y(-72 + 21 * i), 184, 20)
    skills.r(X(102), Y(-72), 8, 104)
    eq = P().r(X(-116), Y(-120), 232, 240).r(X(-116), Y(-120), 232, 176).r(X(-116), Y(60), 232, 60)
    for i in range(4):
        eq.r(X(-86), Y(-116 + 25 * i), 96, 22)
    for i in range(4):
        eq.r(X(-112), Y(-116 + 25 * i), 22, 22)
    for i in range(5):
        eq.r(X(56), Y(-116 + 20 * i), 52, 16)
    for i in range(4):
        y = Y(-14 + 17 * i)
        eq.r(X(-112), y, 16, 16).r(X(-94), y, 150, 16).r(X(58), y, 40, 16)
    eq.r(X(104), Y(-14), 8, 66)
    pill = P().r(X(-116), Y(-120), 232, 240).r(X(-116), Y(-120), 232, 176).r(X(-116), Y(60), 232, 60)
    pill.r(X(-112), Y(-116), 72, 16).r(X(-38), Y(-116), 72, 16).r(X(36), Y(-116), 72, 16)
    for i in range(3):
        pill.r(X(-112 + 76 * i), Y(-96), 72, 20)
    for i in range(5):
        y = Y(-72 + 20 * i)
        pill.r(X(-112), y, 18, 18).r(X(-90), y, 150, 18).r(X(62), y, 36, 18)
    pill.r(X(104), Y(-72), 8, 98)
    task = P().r(X(-116), Y(-120), 232, 240).r(X(-116), Y(-120), 232, 140).r(X(-116), Y(26), 232, 94)
    for i in range(6):
        task.r(X(-112), Y(-116 + 22 * i), 206, 20)
    task.r(X(102), Y(-116), 8, 130)
    book = P().r(X(-116), Y(-120), 232, 240).r(X(-112), Y(-116), 80, 232).r(X(-28), Y(-116), 140, 232)
    for i in range(9):
        book.r(X(-110), Y(-114 + 18 * i), 70, 16)
    for i in range(3):
        book.r(X(-110), Y(56 + 18 * i), 70, 16)
    book.r(X(-34), Y(56), 6, 52).r(X(-24), Y(-110), 132, 200).r(X(-24), Y(94), 132, 16)
    sett = P().r(X(-116), Y(-120), 232, 240).r(X(-80), Y(-70), 160, 140)
    for i in range(4):
        sett.r(X(-70), Y(-60 + 32 * i), 140, 24)
    ring = Cell().img(0x3b2502, 48, 108, 144, 96)
    for i in range(6):
        x, y = 60 + 44 * (i % 3), 120 + 44 * (i // 3)
        ring.r(x, y, 32, 32).img(0xa97c2b, x, y, 32, 32)

    def craft(n_stats):
        c = P().img(0x3b2502, X(-116), Y(-120), 232, 240).img(0x877540, X(-40), Y(90), 80, 22)
        c.r(X(-116), Y(-120), 232, 240).r(X(-116), Y(-116), 232, 18).r(X(-108), Y(-92), 24, 24)
        c.r(X(-80), Y(-92), 100, 24)
        if n_stats:
            c.r(X(24), Y(-92), 30, 24).r(X(56), Y(-92), 26, 24).r(X(84), Y(-92), 28, 24)
            for i in range(5):
                c.r(X(-108 + 44 * i), Y(-62), 40, 16)
        else:
            c.r(X(24), Y(-92), 50, 24).r(X(76), Y(-92), 30, 24)
        c.r(X(-108), Y(-40), 100, 16).r(X(20), Y(-40), 40, 16).r(X(64), Y(-40), 40, 16)
        for i in range(3):
            y = Y(-20 + 20 * i)
            c.r(X(-108), y, 120, 18).r(X(20), y, 40, 18).r(X(64), y, 40, 18)
        return c.r(X(106), Y(-20), 8, 58).r(X(-108), Y(44), 110, 16).r(X(-108), Y(62), 110, 16).r(X(-40), Y(90), 80, 22)

    shop = Cell().img(0x1e3c3c, 0, 0, 240, 320).img(0xf1cb85, 4, 228, 232, 90).r(0, 0, 240, 320).r(0, 4, 240, 20)
    for r in range(6):
        y = 28 + 30 * r
        shop.r(8, y, 26, 26).r(38, y, 184, 26).img(0xa97c2b, 8, y, 26, 26).img(0xcea254, 38, y, 184, 26)
    shop.r(226, 28, 8, 176).r(0, 208, 240, 18).r(8, 232, 224, 16).r(8, 250, 224, 16).r(8, 268, 224, 48)
    qty = Cell().r(60, 130, 120, 60).r(64, 134, 40, 20).r(104, 134, 32, 20).r(136, 134, 40, 20).r(64, 160, 112, 20)
    scroll = [Cell(0, 0).img(c, 0, 0, 6, hgt) for c, hgt in ((0x3b2502, 6), (0x877540, 4), (0x3b2502, 6))]
    refine = craft(False)
    # TradeScreen acquires column 21 but draws 22 and 16: row 21,1 (drawn by nobody) names
    # their images so that acquiring column 21 loads them
    extra = Cell()
    for c in (0x1e3c3c, 0xf1cb85, 0xa97c2b, 0xcea254, 0xffff60, 0x3b2502, 0x877540):
        extra.img(c, 0, 0, 1, 1)
    return [[], [main], tab_icons, anim(0, 0, (0xffff60, 0xffe040, 0xffc020), 36, 36),
            [at(0, 0, 0x606040, 36, 36)], anim(120, 25, (0x6b4a20, 0x6b4a20, 0x6b4a20), 240, 50),
            anim(15, 307, (0x2040e0, 0x3050f0, 0x2040e0), 20, 20),
            [char, at(0, 0, 0x2040e0, 44, 44), at(0, 0, 0xc04040, 44, 44)], [skills], [eq], [pill],
            [task, at(0, 0, 0x40ff40, 16, 12), at(0, 0, 0xff4040, 16, 12)],
            [book, at(0, 0, 0x6b4a20, 70, 16), at(0, 0, 0x6b4a20, 70, 16)], [],
            [sett, at(0, 0, 0x6b4a20, 140, 24)], anim(0, 0, (0xff2020, 0xff8080, 0xff2020), 6, 6),
            scroll, [], [], [ring], [craft(True)], [refine, extra],
            [shop, at(0, 0, 0xffff60, 184, 26), qty]]


def layer3():
    def box(y, h, title_y, text_y):
        c = Cell().img(0x102040, 4, y, 232, h).img(0x6080c0, 4, y, 232, 2)
        return c.r(10, title_y, 140, 16).r(16, y - 44, 40, 42).r(10, text_y, 220, y + h - text_y - 4)
    low, high = (196, 80, 198, 216), (44, 80, 46, 64)
    caps = [Cell().r(*r) for r in ((70, 150, 100, 20), (40, 140, 160, 40), (10, 130, 220, 60))]
    centre = Cell().img(0x102040, 20, 130, 200, 60).r(24, 134, 192, 52)
    opts = Cell().img(0x102040, 20, 96, 200, 132).r(20, 100, 200, 28)
    for i in range(4):
        opts.r(20, 130 + 24 * i, 200, 22)
    return [[], [box(*low), box(*low)], [box(*high), box(*high)], caps, [centre], [opts]]


def layer4():
    load = Cell().img(0x404040, 18, 238, 204, 16).r(0, 0, 240, 320).r(10, 20, 220, 20).r(20, 120, 200, 80)
    load.r(20, 240, 200, 12)
    return [[], [load], anim(120, 246, (0xe0a020, 0xf0b030, 0xffc040), 200, 12)]


def ui():
    layers = [layer0(), layer1(), layer2(), layer3(), layer4()]
    lay = W().h(len(layers))
    for cols in layers:
        lay.h(len(cols))
        for rows in cols:
            lay.h(len(rows))
            for c in rows:
                assert c.t, 'empty cell'   # app.render.TileMap.load reads v[0] of every cell
                lay.h(len(c.t)).h(*c.t)
    ent = W().h(len(ENTRIES))
    for e in ENTRIES:
        ent.h(len(e)).h(*e)
    img = W().h(len(IMAGES)).h(len(IMAGES))
    for colour, (ident, w, h) in IMAGES.items():
        p = png(w, h, colour)
        img.h(ident).i(len(p))
        img += p
    return ent + lay, img


# ---------------------------------------------------------------- splash and menu pictures

def pictures():
    g = lambda n, *a: write('gplus/' + n, png(*a))
    g('star.png', 24, 12, 0x606060, [(0, 0, 12, 12, 0xffd700)])   # full star | empty star
    g('gameLogo.png', 160, 60, 0xc08020)
    g('soundAsk.png', 200, 24, 0xc0c0c0, [(0, 0, 60, 24, 0x40a040), (140, 0, 60, 24, 0xa04040)])
    for k, c in enumerate((0xe04040, 0xe0a040, 0xe0e040, 0x40e040, 0x40a0e0, 0xa040e0)):
        g('logo%d.png' % k, 40, 40, c)
    g('logo51.png', 40, 40, 0xc030c0)
    g('logo52.png', 40, 40, 0x8020a0)
    g('logoo.png', 100, 100, 0x4060a0)
    g('bg.png', 172, 100, 0x102040)
    g('moreGame.png', 200, 120, 0x402060)
    write('fengmian.png', png(240, 320, 0x18304a, [(0, 200, 240, 120, 0x2a4a2a)]))


def main():
    write('sprites.dat', sprites())    # first: fills ICON and GROUND
    ACTORS[5][7] = GROUND['g6']
    write('map.dat', level())
    write('actors.dat', actors())
    write('header.dat', header())
    write('brains.dat', W().h(1).i(0, 2).h(0).h(1).i(0, 2).h(0))   # one map, no brains
    block = W().h(1).utf('青石村')
    write('strings.dat', W().h(1).i(0, len(block)) + block)
    write('colors.dat', W().h(3).h(3, 0, 0).h(1, 0, 0).h(2, 0, 0))     # yellow, red, green
    write('texts.dat', texts())
    write('events.dat', events())
    write('tables.dat', tables())
    layout, images = ui()
    write('ui.dat', layout)
    write('uiimg.dat', images)
    pictures()
    write('gplus/sound1.mid', midi([(60, 96), (64, 96), (67, 192)]))
    write('music.mid', midi([(57, 192), (60, 192), (64, 192), (62, 384)], program=73))
    for n, key in ((2, 72), (5, 60), (6, 76), (7, 67), (8, 74), (9, 62)):
        write('sfx%d.mid' % n, midi([(key, 24)], program=115))


if __name__ == '__main__':
    main()
