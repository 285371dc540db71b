#!/usr/bin/env python3
"""Writes every resource the game reads into src/main/resources.

Run from anywhere:  python3 src/main/gen/make_data.py
Only the standard library is used. Formats (all big-endian, as java.io.DataInputStream reads them):
  grid   s2 size, then i1 rows, i1 cols, rows*cols s2 cells (size 0 = absent)
  UTF    u2 byte length + modified UTF-8 (DataInputStream.readUTF)
  .p     i4 length + PNG bytes (read by ImageLoader); some files are plain PNG (Image.createImage(path))
  .s     s2 actionCount; per action s2 frameCount; per frame s2 x, y, w, h, dx, dy, i1 delay
Art is blank placeholder art: single-colour or outlined rectangles of the sizes the drawing code cuts.
"""
import os
import struct
import zlib

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'resources')


# ---------------------------------------------------------------------------------------------
# Low-level writers
# ---------------------------------------------------------------------------------------------

def s2(v):
    return struct.pack('>h', v)


def i1(v):
    return struct.pack('>b', v)


def utf(text):
    """DataOutputStream.writeUTF: modified UTF-8 (only BMP characters without NUL are used here)."""
    assert '\0' not in text and all(ord(c) < 0x10000 for c in text)
    data = text.encode('utf-8')
    return struct.pack('>H', len(data)) + data


def grid(rows, cols=None):
    """A grid block. rows: list of int lists of equal length. Empty -> size 0 (absent)."""
    if not rows and cols is None:
        return s2(0)
    cols = len(rows[0]) if rows else cols
    body = i1(len(rows)) + i1(cols)
    for row in rows:
        assert len(row) == cols
        body += b''.join(s2(v) for v in row)
    return s2(len(body)) + body


def write(path, data):
    full = os.path.join(ROOT, path.lstrip('/'))
    os.makedirs(os.path.dirname(full), exist_ok=True)
    with open(full, 'wb') as f:
        f.write(data)


# ---------------------------------------------------------------------------------------------
# Images: a tiny RGBA canvas and a PNG encoder
# ---------------------------------------------------------------------------------------------

class Canvas:
    def __init__(self, w, h, fill=None):
        self.w, self.h = w, h
        self.px = bytearray(w * h * 4)  # transparent
        if fill is not None:
            self.rect(0, 0, w, h, fill)

    def rect(self, x, y, w, h, rgb):
        pixel = bytes(((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, 255))
        for yy in range(max(0, y), min(self.h, y + h)):
            x0, x1 = max(0, x), min(self.w, x + w)
            if x1 > x0:
                start = (yy * self.w + x0) * 4
                self.px[start:start + (x1 - x0) * 4] = pixel * (x1 - x0)

    def box(self, x, y, w, h, fill, border=None, t=1):
        """Filled (or hollow when fill is None) rectangle with an optional border of width t."""
        if fill is not None:
            self.rect(x, y, w, h, fill)
        if border is not None:
            self.rect(x, y, w, t, border)
            self.rect(x, y + h - t, w, t, border)
            self.rect(x, y, t, h, border)
            self.rect(x + w - t, y, t, h, border)
        return self

    def png(self):
        raw = b''.join(b'\0' + bytes(self.px[r * self.w * 4:(r + 1) * self.w * 4]) for r in range(self.h))

        def chunk(kind, data):
            return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
        return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', self.w, self.h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def plain(w, h, fill, border=None):
    return Canvas(w, h).box(0, 0, w, h, fill, border)


def png_file(path, canvas):
    """Plain PNG, for files opened with Image.createImage(path)."""
    write(path, canvas.png())


def il_file(path, canvas):
    """ImageLoader container (CANON.md): i4 length + PNG bytes."""
    data = canvas.png()
    write(path, struct.pack('>i', len(data)) + data)


# ---------------------------------------------------------------------------------------------
# Sprites (.s): an action is a list of frames (x, y, w, h, dx, dy, delay)
# ---------------------------------------------------------------------------------------------

def sprite_file(path, actions):
    out = s2(len(actions))
    for frames in actions:
        assert frames, 'every action needs a frame'
        out += s2(len(frames))
        for x, y, w, h, dx, dy, delay in frames:
            assert delay >= 1
            out += s2(x) + s2(y) + s2(w) + s2(h) + s2(dx) + s2(dy) + i1(delay)
    write(path, out)


def still(rect, dx, dy, n=2, delay=3):
    return [rect + (dx, dy, delay)] * n


# Party member / monster / map figure: a standing 24x32 cell and a lying 32x16 cell (sheet 56x32).
# Actions: 0-3 stand down/left/right/up, 4-7 walk, 8-11 stand, 12-15 fly,
# 16 hit, 17 down (dead), 18 attack, 19 rage attack, 20 skill, 21-23 spare. Every action has 4 frames,
# so one-shot plays finish and hit frame 1 is reached.
STAND, LYING = (0, 0, 24, 32), (24, 16, 32, 16)


def figure_actions():
    acts = []
    for a in range(24):
        if 4 <= a <= 7:
            frames = [STAND + (-12, dy, 2) for dy in (-32, -33, -32, -31)]      # walking bob
        elif 12 <= a <= 15:
            frames = [STAND + (-12, dy, 2) for dy in (-40, -42, -40, -38)]      # flying, raised
        elif a == 16:
            frames = [STAND + (dx, -32, 2) for dx in (-9, -15, -9, -12)]        # hit recoil
        elif a == 17:
            frames = [LYING + (-16, -16, 2)] * 4                                  # down
        elif a >= 18:
            frames = [STAND + (-12, dy, 2) for dy in (-32, -38, -42, -34)]      # attack / cast jump
        else:
            frames = [STAND + (-12, -32, 3)] * 4                                  # standing
        acts.append(frames)
    return acts


def figure_sheet(colour):
    c = Canvas(56, 32)
    c.box(0, 0, 24, 32, colour, 0x202020)
    c.box(24, 16, 32, 16, colour, 0x202020)
    return c


# ---------------------------------------------------------------------------------------------
# Colours
# ---------------------------------------------------------------------------------------------

ZHENG, JIE, HUI = 0x3060C0, 0x40A040, 0xD070A0      # 郑宇, 杰克, 惠子
MEMBERS = (ZHENG, JIE, HUI)
TILES = [  # tileset index: (fill, border) -- 0 grass, 1 path, 2 wall, 3 tree/water
    (0x5A9A48, None), (0xC8B078, None), (0x707070, 0x404040), (0x2E6B30, 0x1A401C)]


def lighter(rgb):
    return sum(min(255, ((rgb >> s) & 255) + 80) << s for s in (16, 8, 0))


# ---------------------------------------------------------------------------------------------
# /1.mat -- item catalogue and craft recipes
# ---------------------------------------------------------------------------------------------
# Item.TYPE_USABLE 0, TYPE_EQUIPMENT 1, TYPE_MISC 2. Slot 1..5 for equipment,
# 0 = enhancement gem, 9 = plain material. Owner 0 anyone, 1 郑宇, 2 杰克, 3 惠子.
USABLE, EQUIP, MISC = 0, 1, 2


def item(kind, slot, name, desc, level=1, owner=0, price=10, atk=0, df=0, dodge=0, agi=0, hp=0, mp=0,
         crit=0, revive=0):
    return dict(kind=kind, slot=slot, name=name, desc=desc, level=level, owner=owner, price=price,
                vals=(atk, df, dodge, agi, hp, mp, crit), revive=revive)


def catalogue():
    items = [None] * 147
    # 0..16: medicines (medicine shop stock, kind 1). Even = HP, odd = MP, 16 = revive.
    hp_names = ['金疮药', '止血散', '回春丹', '续命丸', '九转丹', '仙露', '大还丹', '灵芝']
    mp_names = ['清心散', '凝神丹', '聚气丸', '养元丹', '玉露', '紫金丹', '天香露', '雪莲']
    for t in range(8):
        amount = 50 << t
        items[2 * t] = item(USABLE, 0, hp_names[t], '恢复%d点HP' % amount, price=20 << t, hp=amount)
        items[2 * t + 1] = item(USABLE, 0, mp_names[t], '恢复%d点MP' % (amount // 2), price=30 << t,
                                mp=amount // 2)
    items[16] = item(USABLE, 0, '还魂丹', '复活战亡的队友', price=300, hp=50, revive=1)
    # 17..40: the craftable materials (the craft menu lists items 17..40 and recipe k makes 17 + k).
    # 17..24 are gems for enhancement (slot 0), 25..40 refined materials.
    gems = [('玄铁石', dict(atk=3)), ('青玉', dict(df=3)), ('红玉', dict(hp=20)), ('蓝玉', dict(mp=10)),
            ('黄玉', dict(agi=2)), ('白玉', dict(crit=2)), ('黑曜石', dict(dodge=2)), ('龙晶', dict(atk=6))]
    for k, (name, bonus) in enumerate(gems):
        items[17 + k] = item(MISC, 0, name, '强化用宝石', price=100 + 20 * k, **bonus)
    refined = ['铜锭', '铁锭', '钢锭', '银锭', '金锭', '皮革', '硬皮', '布匹',
               '丝绸', '木料', '硬木', '骨粉', '牙粉', '灵木', '龙鳞片', '星辰砂']
    for k, name in enumerate(refined):
        items[25 + k] = item(MISC, 9, name, '合成所得的材料', price=40 + 10 * k)
    # 41..91: equipment (weapon shop stock, kind 2): 11 tiers x 5 slots, 51 items.
    tiers = ['铁', '钢', '青铜', '白银', '黄金', '玄铁', '寒冰', '烈焰', '紫电', '龙鳞', '天罡']
    nouns = ['剑', '甲', '盔', '靴', '戒']
    for n in range(51):
        t, slot = n // 5, n % 5 + 1
        s = t + 1
        stats = [dict(atk=4 * s), dict(df=3 * s, hp=10 * s), dict(df=2 * s), dict(agi=2 * s, dodge=s),
                 dict(crit=s, mp=5 * s)][slot - 1]
        items[41 + n] = item(EQUIP, slot, tiers[t] + nouns[slot - 1], '%d级装备' % (1 + 2 * t),
                             level=1 + 2 * t, price=100 * s, **stats)
    # 92..98: monster parts (random-battle bonus drops); 119: a gem (pool B bonus drop).
    parts = ['狼牙', '狼皮', '山贼令牌', '碎布', '兽骨', '铜钱袋', '野果核']
    for k, name in enumerate(parts):
        items[92 + k] = item(MISC, 9, name, '怪物掉落的材料', price=10 + 5 * k)
    items[119] = item(MISC, 0, '灵石', '强化材料，防御+3', price=150, df=3)
    # Unused spares (equipment, never obtainable).
    for i in list(range(99, 119)) + list(range(120, 132)):
        items[i] = item(EQUIP, 1, '备用装备%d' % i, '未使用', price=1)
    # 132..146: starting equipment, five slots for each member.
    start = [('木剑', '布衣', '布帽', '草鞋', '木戒'),
             ('短刀', '皮衣', '皮帽', '布鞋', '铜戒'),
             ('木杖', '长袍', '发簪', '绣鞋', '玉佩')]
    for m, names in enumerate(start):
        for k, name in enumerate(names):
            slot = k + 1
            stats = [dict(atk=3), dict(df=2, hp=10), dict(df=1), dict(agi=1), dict(crit=1, mp=5)][k]
            items[132 + 5 * m + k] = item(EQUIP, slot, name, '初始装备', owner=m + 1, price=20, **stats)
    return items


# Recipes "product|ingredient,count|..." (product first); ingredients must be equipment or misc.
# The craft menu shows items 17..40 and picks recipe k for row k, so recipe k makes item 17 + k,
# here from monster part 92 + k % 7 (count 1 + k // 7).
RECIPES = ['%d|%d,%d' % (17 + k, 92 + k % 7, 1 + k // 7) for k in range(24)]


def make_mat():
    items = catalogue()
    names = [it['name'] for it in items]
    assert len(set(names)) == len(names), 'item names must be distinct (stacks merge by name)'
    out = s2(len(items))
    for idx, it in enumerate(items):
        assert idx > 127 and it['kind'] == EQUIP or idx <= 127, 'ids above 127 must be equipment'
        out += s2(idx) + i1(it['kind']) + i1(it['slot']) + utf(it['name']) + i1(it['level']) + i1(it['owner'])
        out += s2(it['price']) + b''.join(s2(v) for v in it['vals'])
        out += i1(0) + i1(it['revive']) + i1(0) + i1(0) + utf(it['desc'])
    out += i1(len(RECIPES)) + b''.join(utf(r) for r in RECIPES)
    write('/1.mat', out)
    return items


# ---------------------------------------------------------------------------------------------
# /role.txt and /monster.txt (UTF-8 text, fields split on '|', sub-fields on '`' or ',')
# ---------------------------------------------------------------------------------------------
# Party: name|stem|gridX|gridY|direction|attack`target`range`anim`effectAnim x2 + rage name|skills
# skill: type`target`range`anim`effectAnim`mp`hitFrame`power`description`effectOffset`learnLevel`name
# Contact rules: range = step-in distance 0..48; a range-0 skill that hits enemies needs
# effect offset 136; own-side skills (types 2 heal, 6 revive, 7 self) use offset 0. anim 18-20 are role actions, effectAnim a 104.s action.
PARTY = [
    ('郑宇', 1, '1`1`32`18`0`1`3`0`19`1`烈焰斩',
     ['1`1`32`20`2`5`1`150`重创单个敌人`0`1`破空斩', '6`1`0`20`7`8`1`50`复活一名战亡的队友`0`1`还魂术',
      '1`3`0`20`3`10`1`120`攻击全部敌人`136`2`横扫千军']),
    ('杰克', 2, '1`1`32`18`0`1`3`0`19`1`连环踢',
     ['1`1`32`20`4`4`1`160`快速的一击`0`1`疾风拳', '7`1`0`20`6`3`1`50`提升自身防御`0`1`铁布衫']),
    ('惠子', 3, '1`1`32`18`0`1`3`0`19`5`冰心诀', ['2`1`0`20`5`6`1`150`恢复一名队友的HP`0`1`回春术']),
]
# Monster k (1-based): name|role id|x|y|attack type,target,range,anim,effectAnim|skills|drops
MONSTERS = [
    ('山贼', 10, '1,1,32,18,0', '0', '92,94'),
    ('野狼', 11, '1,1,32,18,1', '1,1,3,0,20,2,5,1,150', '93,96'),        # skill: bites the whole party
]
MONSTER_COLOURS = {10: 0x8B5A2B, 11: 0x808890}


def make_text():
    fields = []
    for name, stem, attack, skills in PARTY:
        fields += [name, str(stem), '0', '0', '2', attack, '`'.join([str(len(skills))] + skills) if skills else '0']
    write('/role.txt', '|'.join(fields).encode('utf-8'))
    fields = []
    for name, role, attack, skills, drops in MONSTERS:
        fields += [name, str(role), '0', '0', attack, skills, drops]
    write('/monster.txt', '|'.join(fields).encode('utf-8'))


# ---------------------------------------------------------------------------------------------
# Maps: walk grids (/map/<id>.m), tileset or whole picture (/map/<id>.p), minimap (/shadow/<id>.p)
# ---------------------------------------------------------------------------------------------
# Grid letters: '.' grass, '=' path (walkable), '#' wall, 'T' tree/water (blocked).
CELL = {'.': 1, '=': 2, '#': -3, 'T': -4}   # .m value: tile+1, negative = blocked

MAP34 = [  # 15 x 20 tiles = 240 x 320, picture map (no MapView). Start (92,304); exit at top (120,16).
    '###############',
    '#......=......#',
    '#......=......#',
    '#.####.=......#',
    '#.####.=......#',
    '#.####.=......#',
    '#.####.=......#',
    '#.####.=......#',
    '#......=......#',
    '#......=.TTTT.#',
    '#......=.TTTT.#',
    '#......=.TTTT.#',
    '#......=.TTTT.#',
    '#......=......#',
    '#......=......#',
    '#......=......#',
    '#......=......#',
    '#......=......#',
    '#....===......#',
    '###############',
]
MAP1 = [  # 30 x 24 tiles = 480 x 384, tiled map. Entry (232,320); exit back at bottom (232,352).
    '##############################',
    '#..........#######...........#',
    '#..........#######.......TTT.#',
    '#..........#######.......TTT.#',
    '#..........#######.......TTT.#',
    '#.............=..............#',
    '#.............=..............#',
    '#.............=..............#',
    '#.......###...=...###........#',
    '#.......###...=...###........#',
    '#.......###...=...###........#',
    '#.............=..............#',
    '#...=======================..#',
    '#.............=..............#',
    '#.............=..............#',
    '#.............=..............#',
    '#..TTT........=..............#',
    '#..TTT........=..............#',
    '#..TTT........=..............#',
    '#..TTT........=..............#',
    '#.............=..............#',
    '#.............=..............#',
    '#.............=..............#',
    '##############################',
]
GRASS = '#' + '.' * 18 + '#'
MAP35 = (['#' * 20] + [GRASS] * 3 + ['#...TTTT.....TTTT..#'] * 4 + [GRASS] * 13 + ['#' + '=' * 18 + '#', GRASS]
         + ['#' * 20])  # 20 x 24 tiles = 320 x 384, a picture map larger than the screen: the camera
#                          scrolls the picture. Entry (72,352) from map 1; exit back at the bottom left (24,340).


def make_map(map_id, rows, picture):
    cols = len(rows[0])
    assert all(len(r) == cols for r in rows) and cols <= 127 and len(rows) <= 127
    cells = bytes(CELL[ch] & 255 for r in rows for ch in r)
    body = bytes([cols, len(rows)]) + cells
    write('/map/%d.m' % map_id, s2(len(body)) + body)
    if picture:   # maps 33-35: the whole map as one picture
        pic = Canvas(16 * cols, 16 * len(rows))
        for y, r in enumerate(rows):
            for x, ch in enumerate(r):
                fill, border = TILES[abs(CELL[ch]) - 1]
                pic.box(16 * x, 16 * y, 16, 16, fill, border)
        il_file('/map/%d.p' % map_id, pic)
    else:         # other maps: the tileset (one row of 16x16 tiles) and the 1-px-per-tile minimap
        tiles = Canvas(16 * len(TILES), 16)
        for t, (fill, border) in enumerate(TILES):
            tiles.box(16 * t, 0, 16, 16, fill, border)
        il_file('/map/%d.p' % map_id, tiles)
        mini = Canvas(cols, len(rows))
        for y, r in enumerate(rows):
            for x, ch in enumerate(r):
                mini.rect(x, y, 1, 1, TILES[abs(CELL[ch]) - 1][0])
        png_file('/shadow/%d.p' % map_id, mini)


# ---------------------------------------------------------------------------------------------
# Scenes (/shadow/<id>.d)
# ---------------------------------------------------------------------------------------------

def scene(title, layout, tileset, music, exits, npcs=None, chests=(), events=(), actors=(), roles=(),
          guards=(), dialog='0'):
    out = utf(title) + i1(layout) + i1(tileset) + i1(music)
    out += grid([])                                   # A: map decorations (none)
    out += grid([list(e) for e in exits], 7)          # B: exits [0, x, y, map, destX, destY, facing]
    if npcs:                                          # chasing NPCs, their monsters and drop pools
        boxes, monsters, lv_min, lv_max, pool_a, pool_b = npcs
        out += grid([list(b) for b in boxes])
        mon = bytes([len(monsters)] + monsters + [lv_min, lv_max])
        out += i1(len(mon)) + mon
        out += i1(len(pool_a)) + b''.join(s2(v) for v in pool_a)
        out += i1(len(pool_b)) + b''.join(s2(v) for v in pool_b)
    else:
        out += s2(0)
    out += grid([list(c[:4]) for c in chests]) + b''.join(utf(c[4]) for c in chests)
    out += grid([list(e) for e in events])
    if events:
        out += grid([list(a) for a in actors])        # [story step, kind, action, x, y]: kind > 3 = actor
    out += grid([list(r) for r in roles])
    out += grid([list(g) for g in guards])
    out += utf(dialog)
    return out


SCENES = {
    # Map 34, the start: the new-game event (step 1) fires at the start point (92,304).
    34: scene('郑家小院', 34, 34, 2,
              exits=[(0, 120, 16, 1, 232, 320, 1)],            # top: to map 1, arrive facing up
              chests=[(0, 1, 184, 288, '0,92,94')],            # chest id 0, type 1
              events=[(1, 92, 304)]),
    # Map 1, the village: NPC, two shops, a guard, and events 2 and 3 below the hall at (232,96).
    1: scene('北山村', 1, 1, 3,
             exits=[(0, 232, 352, 34, 120, 80, 2),             # bottom: back to map 34, facing down
                    (0, 24, 188, 35, 72, 352, 4)],             # left end of the road: to map 35
             npcs=([(368, 208, 432, 208)], [1, 2], 1, 2, [92, 93], [119]),
             events=[(2, 232, 96), (3, 232, 96)],
             actors=[(3, 22, 99, 296, 96)],                    # step 3: a guard (role 22), hidden
             roles=[(20, 0, 152, 192, 1),                      # medicine seller (shop kind 1)
                    (21, 0, 312, 192, 2)],                     # weapon seller (shop kind 2)
             guards=[(22, 6, 280, 288, 5, 344, 288, 1),        # walks x 280..344 at y 288, line 1
                     (22, 0, 256, 320, 0, 256, 320, 0)],       # mute, stands beside the entrance
             dialog='-|守卫：北边大堂前常有山贼出没，千万小心！'),
    # Map 35, a picture map larger than the screen, reached from map 1.
    35: scene('北山小径', 35, 35, 2, exits=[(0, 24, 340, 1, 72, 208, 4)]),
}


# ---------------------------------------------------------------------------------------------
# Event scripts (/script1.bin, /script2.bin)
# ---------------------------------------------------------------------------------------------
# Operands: numbers are type 11 + s2; strings type 13 + s2 length + UTF-16BE chars.
END, RET, CALL, IF = -6, -3, -2, -1
MSG, SETVAR, LETTERBOX_IN, LETTERBOX_OUT, FIRE_ON, TALK, FIRE_OFF = 2, 3, 5, 6, 7, 8, 9
BATTLE, MAPCHANGE, BLOCK_EXITS, QUEST, REWARD, DROPS, JOIN = 16, 18, 20, 21, 22, 23, 27
ACTION, FOLLOW, UNFOLLOW, SHOW, SHAKE, FADE_TEXT = 12, 14, 15, 19, 24, 31
WALK, PAN, PLAY_ONCE, LEAVE = 4, 10, 17, 26


def operand(v):
    if isinstance(v, str):
        return i1(13) + s2(len(v)) + v.encode('utf-16-be')
    return i1(11) + s2(v)


def script_line(cmd, *args):
    assert cmd != IF and len(args) <= 8
    return s2(cmd) + i1(len(args)) + b''.join(operand(a) for a in args)


def script_file(path, variables, blocks):
    bodies = []
    for lines in blocks:
        bodies.append(s2(len(lines)) + b''.join(script_line(*line) for line in lines))
    n = len(bodies)
    offsets = [2 * (n - 1 - k) + sum(len(b) for b in bodies[:k]) for k in range(n)]
    out = s2(len(variables)) + bytes(v & 255 for v in variables) + s2(n)
    out += b''.join(s2(o) for o in offsets) + b''.join(bodies)
    write(path, out)


SCRIPT1 = [
    # Block 0: loaded at every event start (initScript); an empty subroutine.
    [(RET,)],
    # Block 1: story step 1, map 34, at the start point. Dialogue with portraits (an emote, a
    # two-page text), 杰克 joins, quest text, a reward, the way home is blocked until step 3,
    # next event on map 1.
    [(LETTERBOX_IN,), (FIRE_ON,),
     (TALK, '郑宇', 1, 1, 1, '今天天气真好，出去走走吧。'),
     (TALK, '杰克', 0, 1, 2, '郑宇！等等我，我也去！'),
     (JOIN, 2),
     (TALK, '惠子', 0, 1, 3, '听说北山村来了山贼，白天躲在大堂后面的山洞里，晚上才出来抢东西，你们要小心。'),
     (QUEST, '去北山村看看，找到山贼。'),
     (REWARD, '17,92,93', 1000, 10),
     (BLOCK_EXITS, '0,34'),
     (SETVAR, 0, 1),
     (FIRE_OFF,), (LETTERBOX_OUT,),
     (END, 1)],
    # Block 2: story step 2, map 1, below the hall: a fixed battle (drops first, then the battle).
    [(FIRE_ON,),
     (TALK, '郑宇', 1, 1, 4, '有山贼！大家小心！'),
     (FIRE_OFF,),
     (DROPS, '92', '119', 50),
     (BATTLE, 1, 2)],
    # Block 3: story step 3, same spot, right after the battle: 惠子 joins, reward, the way home
    # opens again, new quest text; the guard (actor 22) appears, walks left, salutes once and
    # speaks, 杰克 leaves the party, the camera pans west along the road and back; the hero
    # turns, 惠子 follows (shown, then hidden and no longer following before leaving), the screen
    # shakes under a fading text, and a map change back to map 34.
    [(FIRE_ON,),
     (TALK, '惠子', 0, 1, 1, '多谢你们赶走了山贼！我也跟你们一起走吧。'),
     (JOIN, 3),
     (REWARD, '41,93', 200, 30),
     (QUEST, '回家休息一下吧。'),
     (BLOCK_EXITS, '0'),
     (ACTION, 22, 6), (SHOW, 22, 1), (WALK, 22, 6, 3, 264), (PLAY_ONCE, 22, 18, 2),
     (TALK, '守卫', 2, 22, 0, '山贼往西边的小路逃走了！'),
     (TALK, '杰克', 0, 1, 2, '我去追！你们先回家吧。'),
     (LEAVE, 2),
     (FIRE_OFF,),
     (PAN, 8, -1), (PAN, 112, -1),
     (ACTION, 1, 3), (FOLLOW, 3), (SHOW, 3, 1),
     (SHAKE, 1), (FADE_TEXT, '山贼逃走了,村子又安静了。'), (SHAKE, 0), (SHOW, 3, 0),
     (UNFOLLOW, 3),
     (MAPCHANGE, 34, 120, 80, 2)],
]
# script2.bin is read only from story step 29 on, which this data set never reaches. It holds
# block 0 and a block 1 that only shows a message and ends.
SCRIPT2 = [
    [(RET,)],
    [(FIRE_ON,), (MSG, '故事未完待续。'), (FIRE_OFF,), (END, 1)],
]
SCRIPT_VARS = [34, 0, 1]   # var0 = event map, var1 = event sprites flag, var2 = hero visible


# ---------------------------------------------------------------------------------------------
# Music: tiny Standard MIDI files
# ---------------------------------------------------------------------------------------------

def midi(notes, program=0, ticks=96):
    def vlq(n):
        out = [n & 127]
        n >>= 7
        while n:
            out.insert(0, (n & 127) | 128)
            n >>= 7
        return bytes(out)
    track = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x00' + bytes([0xc0, program])
    for note in notes:
        track += b'\x00' + bytes([0x90, note, 96]) + vlq(ticks) + bytes([0x80, note, 0])
    track += b'\x00\xff\x2f\x00'
    return (b'MThd' + struct.pack('>IHHH', 6, 0, 1, ticks) + b'MTrk' + struct.pack('>I', len(track)) + track)


MUSIC = {
    1: ([60, 64, 67, 72, 67, 64], 0),    # title
    2: ([67, 65, 64, 62, 60, 62], 0),    # map 34
    3: ([57, 60, 64, 60, 62, 65], 24),   # map 1
    5: ([45, 45, 48, 45, 50, 48], 30),   # battle
    7: ([72, 76, 79], 0),                # logo / sound prompt
}


# ---------------------------------------------------------------------------------------------
# Everything else: pictures and sprites
# ---------------------------------------------------------------------------------------------

def make_photos():
    p = '/photo/'
    # Plain PNG files (Image.createImage(path)).
    png_file(p + 'soundAsk.png', plain(240, 24, 0x404040, 0xC0C0C0))
    png_file(p + 'gameLogo.png', plain(160, 64, 0x8040A0, 0xE0C040))
    png_file(p + 'bg.png', plain(240, 320, 0x101828))
    for k, colour in enumerate([0xC04040, 0xC08040, 0xC0C040, 0x40C040, 0x4080C0, 0x8040C0]):
        png_file(p + 'logo%d.png' % k, plain(40, 40, colour, 0xFFFFFF))
    png_file(p + 'logo51.png', plain(48, 56, 0xE0E0E0, 0x404040))
    png_file(p + 'logo52.png', plain(48, 56, 0xA0A0A0, 0x404040))
    png_file(p + 'last.png', plain(240, 320, 0x202020))
    png_file(p + '2.p', plain(240, 320, 0x1E2A44))                        # title background
    strips = Canvas(72, 119)                                                # title labels, 7 x 17 px
    for k, colour in enumerate([0xC04040, 0xC08040, 0xC0C040, 0x40C040, 0x40C0C0, 0x4060C0, 0xA040C0]):
        strips.box(0, 17 * k, 72, 17, colour, 0x202020)
    png_file(p + '3.p', strips)
    rows = Canvas(111, 42)                                                  # damage / HP / MP digits
    for k, colour in enumerate([0xE04040, 0x40E040, 0x4080E0]):
        rows.box(0, 14 * k, 111, 14, colour)
    png_file(p + '9.p', rows)
    png_file(p + '10.p', plain(176, 51, 0xE0C040, 0x805010))                # win / lose / escape
    png_file(p + '11.p', plain(162, 117, 0xD8C8A0, 0x604020))               # menu panels
    bubbles = Canvas(96, 40)                                                # emote bubbles 24 x 20
    for x in range(0, 96, 24):
        for y in (0, 20):
            bubbles.box(x, y, 24, 20, 0xFFFFFF, 0x000000)
    png_file(p + '13.p', bubbles)
    png_file(p + '15.p', plain(90, 8, 0xF0F0F0))                            # digit strip
    png_file(p + '16.p', plain(165, 104, 0xE8D8A8, 0x604020))               # labels
    banners = Canvas(89, 95)                                                # crit / miss / no effect
    banners.box(0, 0, 89, 33, 0xE04040, 0x000000)
    banners.box(0, 33, 60, 32, 0xA0A0A0, 0x000000)
    banners.box(0, 65, 89, 30, 0x4080E0, 0x000000)
    png_file(p + '18.p', banners)
    png_file(p + '19.p', plain(167, 21, 0xF08020))                          # crit digits
    png_file(p + '20.p', plain(120, 20, 0x805020))                          # title marquee
    png_file(p + '21.p', plain(22, 12, 0x303030))                           # shadow under figures
    png_file(p + '22.p', plain(36, 21, 0xE02020, 0x000000))                 # rage alert
    # ImageLoader files.
    # 4.p: the portraits of dialogue (op 8, with expressions), battle and status (76 x 81 crops).
    portraits = Canvas(234, 352)
    for base, height, colour in ((0, 128, ZHENG), (128, 112, JIE), (240, 112, HUI)):
        portraits.box(0, base, 96, height, colour, 0x202020, 2)
        for x in (96, 142, 188):
            for y in (0, 39):
                portraits.box(x, base + y, 46, 39, lighter(colour), 0x202020)
    il_file(p + '4.p', portraits)
    il_file(p + '5.p', plain(96, 176, 0x2A3A5A, 0xA0B0D0))                  # battle HUD frames
    il_file(p + '6.p', plain(50, 14, 0xD04040))                             # gauges
    il_file(p + '7.p', plain(88, 20, 0xE0E0E0))                             # small digits
    small = Canvas(84, 28)                                                  # battle portraits 28 x 28
    for k, colour in enumerate(MEMBERS):
        small.box(28 * k, 0, 28, 28, colour, 0x202020)
    il_file(p + '8.p', small)
    il_file(p + '14.p', plain(48, 96, 0x203060, 0xA0B0E0))                  # dialogue bar, name plate
    icons = Canvas(80, 17)                                                  # 5 battle command icons
    for k, colour in enumerate([0xE04040, 0x4080E0, 0x40C040, 0xE0A020, 0xA0A0A0]):
        icons.box(16 * k, 0, 16, 17, colour, 0x202020)
    il_file(p + '17.p', icons)
    il_file(p + '23.p', plain(120, 60, 0x304060, 0xA0B0D0))                 # loading picture


def make_sprites():
    s = '/sprite/'
    # 0: exit marker (plain PNG), drawn on its trigger box (x-8, y+4, 16, 16).
    png_file(s + '0.p', plain(16, 16, None, 0x00E0E0))
    sprite_file(s + '0.s', [still((0, 0, 16, 16), -8, 4)])
    # 98: event spot marker, blinking.
    il_file(s + '98.p', Canvas(32, 16).box(0, 0, 16, 16, None, 0xFFFF40, 2))
    sprite_file(s + '98.s', [[(0, 0, 16, 16, -8, -16, 4), (16, 0, 16, 16, -8, -16, 4)]])
    # 99: menu cursors, actions 0..20, a blinking hollow square (right half of the sheet is empty).
    cursor = Canvas(48, 24).box(0, 0, 24, 24, None, 0xFFE040, 2)
    il_file(s + '99.p', cursor)
    sprite_file(s + '99.s', [[(0, 0, 24, 24, 0, 0, 4), (24, 0, 24, 24, 0, 0, 2)]] * 21)
    # 100: chasing NPC.
    il_file(s + '100.p', figure_sheet(0x7030A0))
    sprite_file(s + '100.s', [figure_actions()[4]])
    # 101: chest. Rows = types 1..3, columns = closed, half open, open (24 x 20 cells).
    chest = Canvas(72, 60)
    for t, colour in enumerate([0xA06020, 0x808080, 0xD0B020]):
        chest.box(0, 20 * t, 24, 20, colour, 0x000000)
        chest.box(24, 20 * t + 6, 24, 14, colour, 0x000000)
        chest.box(48, 20 * t + 10, 24, 10, colour, 0x000000)
    il_file(s + '101.p', chest)
    cell = lambda col, t: (24 * col, 20 * t, 24, 20, -12, -20)
    sprite_file(s + '101.s', [still(cell(0, t)[:4], -12, -20) for t in range(3)]
                + [[cell(0, t) + (2,), cell(1, t) + (2,), cell(2, t) + (2,)] for t in range(3)]
                + [still(cell(2, t)[:4], -12, -20) for t in range(3)])
    # 102: battle target markers (0 acting hero, 1 target), actions 0..15.
    il_file(s + '102.p', plain(16, 8, 0xFFE040, 0x000000))
    sprite_file(s + '102.s', [[(0, 0, 16, 8, -8, -48, 4), (0, 0, 16, 8, -8, -50, 4)]] * 16)
    # 103: battle command cursor.
    il_file(s + '103.p', plain(20, 21, None, 0xFFE040))
    sprite_file(s + '103.s', [[(0, 0, 20, 21, -2, -2, 4), (0, 0, 20, 21, -2, -3, 4)]])
    # 104: effects (attack/skill effects, event effects), actions 0..23, 4 frames each.
    fx = Canvas(96, 32)
    for k, (size, colour) in enumerate([(8, 0xFFFFFF), (16, 0xFFE040), (28, 0xFF8020)]):
        fx.box(32 * k + 16 - size // 2, 16 - size // 2, size, size, None, colour, 2)
    il_file(s + '104.p', fx)
    sprite_file(s + '104.s', [[(0, 0, 32, 32, -16, -32, 2), (32, 0, 32, 32, -16, -32, 2),
                               (64, 0, 32, 32, -16, -32, 2), (32, 0, 32, 32, -16, -32, 2)]] * 24)
    # 105: pause-menu chapter strip. Column 0 plain, column c highlights chapter c (6 cells 40 x 20).
    strip = Canvas(280, 120)
    for col in range(7):
        for c in range(6):
            strip.box(40 * col, 20 * c, 40, 20, 0xFFE040 if col == c + 1 else 0x6A5A40, 0x202020)
    il_file(s + '105.p', strip)
    col = lambda c: (40 * c, 0, 40, 120, 0, 0)
    sprite_file(s + '105.s', [[col(0) + (2,), col(1) + (2,)]]                  # 0 open
                + [[col(0) + (2,), col(c) + (2,)] for c in range(1, 7)]        # 1-6 move down to c
                + [[col(0) + (2,), col(c) + (2,)] for c in range(1, 7)]        # 7-12 move up to c
                + [[col(c) + (4,)] for c in range(1, 7)])                      # 13-18 rest on c


def make_roles():
    r = '/role/'
    # 0: member figure / level-up portrait: action 0 郑宇, 1 杰克, 2 惠子.
    faces = Canvas(144, 64)
    for k, colour in enumerate(MEMBERS):
        faces.box(48 * k, 0, 48, 64, colour, 0x202020, 2)
    il_file(r + '0.p', faces)
    sprite_file(r + '0.s', [still((48 * k, 0, 48, 64), -24, -64) for k in range(3)])
    # 42: loading bar runner.
    il_file(r + '42.p', plain(16, 16, 0xFFE040, 0x805010))
    sprite_file(r + '42.s', [[(0, 0, 16, 16, -8, -16, 3), (0, 0, 16, 16, -8, -18, 3)]])
    # Party stems 1..3, monsters, shop roles 20/21 and the guard 22: the same figure layout.
    figures = {stem: colour for (_, stem, _, _), colour in zip(PARTY, MEMBERS)}
    figures.update(MONSTER_COLOURS)
    figures.update({20: 0xE0E0C0, 21: 0xD08030, 22: 0xA03030})
    for rid, colour in sorted(figures.items()):
        il_file(r + '%d.p' % rid, figure_sheet(colour))
        sprite_file(r + '%d.s' % rid, figure_actions())


def main():
    make_mat()
    make_text()
    make_map(34, MAP34, picture=True)
    make_map(1, MAP1, picture=False)
    make_map(35, MAP35, picture=True)
    for map_id, data in SCENES.items():
        write('/shadow/%d.d' % map_id, data)
    script_file('/script1.bin', SCRIPT_VARS, SCRIPT1)
    script_file('/script2.bin', SCRIPT_VARS, SCRIPT2)
    for number, (notes, program) in MUSIC.items():
        write('/%d.m' % number, midi(notes, program))
    il_file('/map/120.p', Canvas(240, 320, 0x304830).box(0, 160, 240, 160, 0x485838))  # battle backdrop
    make_photos()
    make_sprites()
    make_roles()


if __name__ == '__main__':
    main()
