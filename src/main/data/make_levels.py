#!/usr/bin/env python3
"""Writes the level data under src/main/resources: bin/animation.bin (Animation), bin/map.bin
(TileMap), bin/types.bin, bin/text.bin and bin/scene.bin (SpriteTypes), and the plain-colour
placeholder images the animations and tiles cut from. Each Java loader's comment gives its layout.
Run: python3 src/main/data/make_levels.py
"""
import os
import struct
import zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'resources')


def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def png(name, w, h, colors, cell=16):
    """Plain-colour PNG; colors cycle over the cells of width `cell` from left to right."""
    rows = b''
    for y in range(h):
        rows += b'\0' + b''.join(struct.pack('>I', colors[x // cell % len(colors)])[1:] for x in range(w))

    def chunk(tag, data):
        return struct.pack('>I', len(data)) + tag + data + struct.pack('>I', zlib.crc32(tag + data) & 0xffffffff)
    data = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))
    open(os.path.join(RES, name + '.png'), 'wb').write(data)


def write(name, data):
    open(os.path.join(RES, 'bin', name), 'wb').write(data)


def table(records):
    """u1 count, count x s4 length, then the records (map.bin, scene.bin)."""
    return bytes([len(records)]) + b''.join(struct.pack('>i', len(r)) for r in records) + b''.join(records)


# ---- images: name -> (w, h, colours per 16-px cell)
IMAGES = {'hero': (16, 32, [0x3060E0]), 'monster': (24, 16, [0xD02020]), 'icons': (256, 16, [0xF0D020]),
          'face': (128, 32, [0xF0C090]), 'npc': (16, 32, [0x20A040]), 'door': (16, 32, [0x8030A0]),
          'tiles': (64, 16, [0x87CEEB, 0x8B5A2B, 0xD08020, 0x707070]), 'object': (32, 16, [0x909090]),
          'boss': (32, 48, [0x800000]), 'shot': (8, 8, [0xFF8000]), 'spout': (16, 16, [0x20C0C0])}
MODULES = ['hero', 'monster', 'icons', 'face', 'npc', 'door', 'object', 'boss', 'shot', 'spout']


# ---- animations
def F(mod, src, draw, dur, body, motion=(0, 0, 0, 0), atk=(0, 0, 0, 0), hit=255, dmg=0, active=0, sync=0, push=0):
    return (struct.pack('>B6hB', mod, *(src + draw), dur) + struct.pack('>10h', *(body + atk + (0, 0)))
            + struct.pack('>4b', *motion) + struct.pack('>BbbbB', hit, sync, push, dmg, active))


def A(frames, loop=False):
    return bytes([1 if loop else 0, len(frames)]) + b''.join(frames)


def anim(actions):
    return bytes([len(actions)]) + b''.join(actions)


HB = (-6, -30, 6, 0)                      # hero / NPC body box, origin at the feet


def H(dur, motion=(0, 0, 0, 0), **kw):
    return F(0, (0, 0, 16, 32), (-8, -31), dur, HB, motion, **kw)


HERO_HURT = 7


def strike(dmg, hit):                     # wind-up, one live tick, recovery
    # the live tick knocks the monster back (and carries the hero) by dmg / 5 pixels
    return A([H(2), H(1, atk=(4, -26, 26, -6), hit=hit, dmg=dmg, active=1, push=dmg // 5), H(5)])


# the action a struck enemy plays: 0, 1, 2 by combo stage (light, heavy, knock-down; the boss
# recoil of EnemyActor types 7 and 9 reads them), 0 for the air attacks
air_strike = A([H(2, (0, 0, 0, 1)), H(1, atk=(4, -26, 26, -6), hit=0, active=1), H(5)])
HERO = anim([
    A([H(10)], True),                     # 0 idle            ActionTable [0][0] [11][0]
    A([H(12)]),                           # 1 hurt (boss code)
    A([H(6, (2, 0, 0, 0)), H(6)], True),  # 2 walk            [2][0]
    A([H(4)]),                            # 3 stop            [2][1]
    A([H(8, (0, -8, 0, 1))], True),       # 4 jump            [6][1]
    A([H(8, (0, 0, 0, 1))], True),        # 5 fall            [6][0] [6][2]
    A([H(3)]),                            # 6 landing         [10][0]
    A([H(12, (-1, 0, 0, 0))]),            # 7 hurt            [5][0]
    A([H(40)]),                           # 8 death           [4][0]
    air_strike, air_strike, air_strike,   # 9-11 air attacks  [3][3] [3][7] [3][11]
    A([H(8, (2, -7, 0, 1))], True),       # 12 forward jump   [6][3]
    A([H(8, (0, -6, 0, 1))], True),       # 13 air jump       [6][6]
    A([H(8, (2, -5, 0, 1))], True),       # 14 air side move  [6][5]
    A([H(8, (0, 0, 0, 1))], True),        # 15 fall after air move [6][4]
    A([H(8, (-1, 0, 0, 1))]),             # 16 air hurt       [6][9]
    A([H(10, (-3, 0, 0, 0))]),            # 17 dodge          [12][0]
] + [strike(d, i % 3) for i, d in enumerate((0, 10, 20) * 3)])  # 18-26 combo (Player.comboActions)

MB = (-10, -14, 10, 0)


def M(dur, motion=(0, 0, 0, 0), attack=False):
    return F(1, (0, 0, 24, 16), (-12, -15), dur, MB, motion,
             **(dict(atk=MB, hit=HERO_HURT, active=1) if attack else {}))


MONSTER = anim([A([M(10)], True)] * 3 + [  # 0-2 struck by the hero (state 13)
    A([M(8, (1, 0, 0, 0)), M(8)], True),  # 3 patrol (EnemyActor type 11, state 9)
    A([M(10)], True),
    A([M(16, (2, 2, 0, 0), True)]),       # 5 dive (state 10)
    A([M(20, (2, 3, 0, 0), True)]),       # 6 long dive (state 11)
    A([M(8, (1, 1, 0, 0))], True),        # 7 climb back (state 12)
    A([M(12, (0, 1, 0, 0))]),             # 8 death (state 4)
    A([M(8)]),                            # 9
] + [A([M(10)], True)] * 7)               # 10-16
PUBLIC = anim([A([F(2, (16 * i, 0, 16, 16), (-8, -16), 40, (-6, -14, 6, 0))]) for i in range(16)])
PORTRAIT = anim([A([F(3, (32 * i, 0, 32, 32), (-16, -32), 40, (0, 0, 0, 0))]) for i in range(4)])
NPC = anim([A([F(4, (0, 0, 16, 32), (-8, -31), 10, HB)], True), A([F(4, (0, 0, 16, 32), (-8, -31), 6, HB)], True),
            A([F(5, (0, 0, 16, 32), (-8, -31), 10, HB)], True)])
OB = (-8, -16, 8, 0)                      # a 16x16 object standing on its origin


def O(dur, motion=(0, 0, 0, 0)):
    return F(6, (0, 0, 16, 16), (-8, -16), dur, OB, motion)


OBJECT = anim([
    A([O(10)], True),                     # 0 standing (box, crumbling block, mover, zone, director, marks)
    A([O(8, (1, -1, 0, 0))] * 3),         # 1 breaking / flying off; its end removes the object
    A([F(6, (0, 0, 32, 8), (-16, -1), 10, (-16, -1, 16, 7))], True),  # 2 platform, top at origin - 1
])
ANIMATIONS = [HERO, MONSTER, PUBLIC, PORTRAIT, NPC, OBJECT]  # ids 0-5
PUBLIC_ID, PORTRAIT_ID = 2, 3
LEVEL_ANIMATIONS = [[0, 1, 2, 3, 4, 5], [0, 1, 2, 3, 4, 5]]

# ---- bosses (EnemyActor types 8, 9 and 7) and the shot that type 9 spawns (type 10): one 32x48
# frame, body box BB; motion is taken from an action's first frame when it starts
BB = (-14, -46, 14, 0)
BLOW, LOW_BLOW, AROUND = (0, -40, 32, -8), (0, -20, 34, -2), (-22, -46, 22, 0)
MUZZLE = (14, -30, 22, -22)               # type 9 spawns its shot at this box's top-left


def Bf(dur, motion=(0, 0, 0, 0), atk=None, active=0):  # atk: the box is live for the frame's ticks
    return F(7, (0, 0, 32, 48), (-16, -47), dur, BB, motion,
             **(dict(atk=atk, hit=HERO_HURT, active=1) if atk else dict(active=active)))


def still(dur, loop=False):
    return A([Bf(dur)], loop)


def blow(box=BLOW):                       # wind-up, two live ticks, recovery
    return A([Bf(8), Bf(2, atk=box), Bf(10)])


def shoot(shots):                         # one spawn tick per shot
    return A([Bf(8)] + [Bf(1, atk=MUZZLE), Bf(6)] * shots + [Bf(6)])


STRUCK = [still(6), still(6), A([Bf(6, (-2, 0, 0, 0))])]  # 0-2 as the hero's strikes leave it
WALK, HOP = A([Bf(16, (1, 0, 0, 0))], True), A([Bf(10, (-2, 0, 0, 0))])
BOSS8 = anim(STRUCK + [                   # EnemyActor.updateVanishingBoss
    still(10, True),                      # 3 stand (states 0, 5, 9 end here)
    still(10), WALK,                      # 5 walk toward the hero
    A([Bf(12, (-2, 0, 0, 0))]),           # 6 step back (state 9)
    still(10),
    still(10),                            # 8 appear after the reposition
    still(10),                            # 9 vanish (state 10)
    blow(), blow(LOW_BLOW),               # 10, 11 close attacks (state 3)
    blow(AROUND), blow(AROUND),           # 12, 13 attacks where it appeared over the hero
    still(10),
    still(24),                            # 15 death (state 4)
    still(4, True)])                      # 16 wait before reappearing
BOSS9 = anim(STRUCK + [                   # EnemyActor.updateShootingBoss
    still(10, True),                      # 3 stand / turn
    still(10),                            # 4 get up (2, 10, 4 after a knock-down)
    WALK,                                 # 5 patrol
    HOP,                                  # 6 hop back (state 10)
    still(6),                             # 7 turn round
    shoot(1), shoot(2),                   # 8, 9 shots (state 3; 9 by the template's chance)
    still(16),                            # 10 down
    still(24)])                           # 11 death (state 4)
BOSS7 = anim(STRUCK + [                   # EnemyActor.updateCompanionBoss
    still(10, True),                      # 3 stand
    still(10),                            # 4 get up (2, 12, 4 after a knock-down)
    WALK,                                 # 5 walk toward the hero
    HOP,                                  # 6 hop back (state 9)
    still(10),
    blow(), blow(LOW_BLOW),               # 8, 9 attacks (state 3)
    A([Bf(16, (3, 0, 0, 0), atk=(0, -40, 18, -4))]),  # 10 charge
    A([Bf(8), Bf(6, active=1), Bf(8)]),   # 11 its live frame sets the companions (36-39) going
    still(16),                            # 12 down
    still(24)])                           # 13 death (state 4)
SHOT = anim([A([F(8, (0, 0, 8, 8), (-4, -4), 10, (-4, -4, 4, 4), (3, 0, 0, 0))], True)])
# type 7's companions (EnemyAi 36): 0 waits, 1 spouts (then it is gone until type 7 calls it again)
SPOUT = anim([A([F(9, (0, 0, 16, 16), (-8, -15), 10, (-8, -16, 8, 0))], True),
              A([F(9, (0, 0, 16, 16), (-8, -15), 16, (-8, -16, 8, 0))])])
ANIMATIONS += [BOSS8, BOSS9, BOSS7, SHOT, SPOUT]  # ids 6-10
LEVEL_ANIMATIONS.append([0, 2, 3, 4, 6, 7, 8, 9, 10])

# ---- types (template value 0): behaviour code, animation, layer, ai flags
TYPES = [(0, 0, 2, 8),     # 0 hero
         (1, 4, 1, 0),     # 1 NPC (plain Actor)
         (11, 1, 1, 129),  # 2 monster (EnemyActor type 11), hittable; 128: drops loot when it dies
         (19, 2, 1, 8),    # 3 coin (EnemyAi 19)
         (18, 2, 1, 8),    # 4 item pickup (EnemyAi 18)
         (1, 4, 0, 0),     # 5 exit trigger (plain Actor)
         (4, 5, 1, 32),    # 6 moving platform (EnemyAi 4); 32: the hero links to it (Player.onTick)
         (40, 5, 1, 32),   # 7 crumbling block (EnemyAi 40), solid at its sides; an axe strike breaks it
         (36, 5, 1, 128),  # 8 breakable box (EnemyAi 36); 128: drops loot when broken
         (23, 5, 0, 0),    # 9 zone flag (EnemyAi 23)
         (200, 5, 1, 0),   # 10 auto-move trigger (EnemyAi 200)
         (2, 5, 2, 0),     # 11 cut-scene director (plain Actor; Actor.playScript)
         (54, 5, 1, 32),   # 12 ledge the hero stands on (kind 54, Player.checkLink)
         (50, 5, 1, 0),    # 13 mark a strike flags (kind 50, Player.scanTargets)
         (53, 5, 1, 0),    # 14 mark a strike flags (kind 53, Player.scanTargets)
         (3, 4, 0, 0),     # 15 boss arena: camera lock (EnemyAi 3)
         (8, 6, 1, 9),     # 16 boss (EnemyActor type 8), hittable, tile physics
         (9, 7, 1, 9),     # 17 boss (EnemyActor type 9)
         (7, 8, 1, 9),     # 18 boss (EnemyActor type 7)
         (10, 9, 1, 8),    # 19 boss shot (EnemyActor type 10)
         (36, 10, 1, 0)]   # 20 companion of the type 7 boss (EnemyAi 36)


def T(typ, x, y, flags=8, state=0, event=-1, action=0, rect=None, extra=None):
    v = [0] * 46
    v[0], v[2], v[3], v[5], v[7], v[8], v[9] = typ, flags, state, event, action, x, y
    v[10:14] = rect or (x - 64, y - 64, x + 64, y + 32)
    for k, val in (extra or {}).items():
        v[k] = val
    return v


LOOT_COIN = 7             # template the monsters drop (Actor.setState(4)): a coin kept out of view


def monster(x, y, loot=LOOT_COIN, flags=8, extra=None):  # 29 HP, 30 attack, 31 contact damage, 32 defence, 33 patrol half-width;
    # loot: 15 weight of drop 0 out of 1000 (1000: always), 16 how many, 26 > 0 gives experience,
    # 27 the template dropped
    values = {29: 150, 30: 40, 31: 40, 32: 0, 33: 40, 15: 1000, 16: 1, 26: 1, 27: loot}
    values.update(extra or {})
    return T(2, x, y, flags=flags, state=9, action=3, extra=values)


# Loot picks 1-3 (Actor.setState(4)): 17 weight of pick 1, 18 and 19 the values given to the
# template at 28 (an item pickup: 18 0 = equipment, 19 its index).
AXE, KEEPSAKE = 1, 6                      # make_items.py EQUIP: the axe (stats[34] 2), value 0 keepsake


def drops(item, template):
    return {15: 0, 17: 1000, 18: 0, 19: item, 28: template}


HIDDEN = (-32, -32, -16, -16)
# level 0 template 19: an item pickup dropped as loot, kept out of view and always active (4), as
# spawnActor copies an active template
LOOT_ITEM = 19
PERSIST = 8 | 4 | 16      # always active (4) and kept when the hero leaves the level (16, enterLevel)


SKY, GROUND, PLATFORM, WALL = 0, 1, 2, 3
LEVELS = [
    dict(cols=64, rows=10, ground=8,
         platforms=[(6, 8, 12)], blocks=[(7, 30, 31)],
         actors=[T(0, 100, 127, flags=12, rect=(0, 0, 1023, 159), extra={29: 600}),
                 T(1, 48, 127, event=0, rect=(40, 96, 56, 127)),
                 monster(260, 115), monster(400, 115),
                 T(3, 180, 127, action=12, extra={15: 10}),
                 T(5, 1000, 127, event=1, action=2, rect=(992, 96, 1008, 127)),
                 T(4, 168, 95, action=13, extra={15: 0, 16: 3}),
                 T(3, 8, 8, action=12, rect=HIDDEN, extra={15: 5}),
                 # 8-: past the block: three more monsters (five kills give level 2), a zone whose
                 # event plays the director's scene, a slope up to a plateau (tiles 12, 11), a bird
                 # that flies off, a kind-54 ledge, a crumbling block, a kill-floor pit (tile 14)
                 # that the moving platform crosses, two kind-50/53 marks
                 monster(540, 115), monster(620, 115),
                 monster(700, 115, extra=drops(AXE, LOOT_ITEM)),
                 T(9, 576, 127, event=2, rect=(576, 96, 591, 127)),
                 T(11, 620, 100, rect=HIDDEN),
                 T(10, 648, 111, rect=(640, 80, 656, 111)),
                 T(12, 760, 104, action=2, rect=(744, 88, 776, 112)),
                 T(7, 808, 127, rect=(800, 96, 816, 127)),
                 # the platform (EnemyAi 4 mode 1): waits 45 frames at each end, moves 1 px a frame
                 T(6, 848, 128, action=2, rect=(800, 96, 960, 144), extra={15: 1, 16: 1, 17: 64, 18: 3, 19: 45}),
                 T(13, 952, 127, rect=(944, 96, 960, 127)),
                 T(14, 968, 127, rect=(960, 96, 976, 127)),
                 T(4, 8, 8, flags=12, action=13, rect=HIDDEN, extra={15: 0, 16: 0})],
         # slope: tile 12 (rising to the right, mapFlags bit 7) onto a plateau of tile 11; an object
         # layer cell on the plateau; the pit: no ground, kill floor at the bottom row
         flags=0x80, cells=[(38, 7, PLATFORM, 12)] + [(x, 7, GROUND, 11) for x in range(39, 42)]
         + [(x, 8, SKY, 0) for x in range(52, 58)] + [(x, 9, WALL, 14) for x in range(52, 58)],
         objects=[(41, 6, PLATFORM)],
         # script 0: the NPC (template 1) walks right and back; rows (step, action, x, y, bits)
         scripts=[(32, [(1, [(0, 1, 48, 127, 0), (12, 1, 88, 127, 0), (24, 1, 48, 127, 1),
                              (30, 0, 48, 127, 0)])]),
                  # script 1: the director (template 12) shows the scene bars (actions 1, 9, 10,
                  # 11, 2: ScreenEffects.setVisible / setScene) while the view follows it
                  (40, [(12, [(0, 1, 620, 100, 0), (8, 9, 640, 100, 0), (16, 10, 660, 100, 0),
                              (24, 11, 680, 100, 0), (32, 2, 700, 100, 0)])])]),
    dict(cols=30, rows=47, ground=45, platforms=[], blocks=[],
         actors=[T(0, 80, 719, flags=12, rect=(0, 0, 479, 751), extra={29: 600}),
                 T(1, 160, 719, event=0, rect=(152, 688, 168, 719)),
                 T(5, 440, 719, event=1, action=2, rect=(432, 688, 448, 719)),
                 monster(300, 707, loot=4, flags=PERSIST),
                 T(3, 8, 8, action=12, rect=HIDDEN, extra={15: 5}),
                 # 5: a box that keeps its state and breaks into the keepsake (template 6)
                 T(8, 230, 719, flags=PERSIST, rect=(222, 688, 238, 719), extra=drops(KEEPSAKE, 6)),
                 T(4, 8, 8, flags=12, action=13, rect=HIDDEN, extra={15: 0, 16: 0})],
         scripts=[]),
]


def arena(left, right, boss):
    # EnemyAi 3, template values 19 lock (the camera and hero keep within left..right while the
    # view meets the rectangle, which is left..right narrowed by 128 each side), 20 release once
    # the bosses of 21-24 (template ids, -1 none) are beaten
    return T(15, (left + right) // 2, 127, flags=0, rect=(left + 128, 0, right - 128, 159),
             extra={19: 1, 20: 1, 21: boss, 22: -1, 23: -1, 24: -1})


def boss(typ, x, left, right, action, values):
    # 29 HP, 30 attack, 31 contact damage, 32 defence; the rest as each routine reads them
    v = {29: 300, 30: 60, 31: 80, 32: 20}
    v.update(values)
    return T(typ, x, 127, flags=9, action=action, rect=(left, 0, right, 159), extra=v)


SHOT_TEMPLATE = 8
LEVELS.append(  # level 2: three arenas, one boss each, then the exit (event 0)
    dict(cols=100, rows=10, ground=8, platforms=[], blocks=[],
         actors=[T(0, 40, 127, flags=12, rect=(0, 0, 1599, 159), extra={29: 600}),
                 T(5, 1500, 127, event=0, action=2, rect=(1492, 96, 1508, 127)),
                 arena(160, 480, 3),
                 # type 8: 33 close and 34 far range (pixels), 36 wait before reappearing
                 boss(16, 400, 160, 480, 3, {33: 40, 34: 90, 36: 20}),
                 arena(560, 880, 5),
                 # type 9: 33 patrol half-width, 34 sight, 35 shooting range, 36 chance of the
                 # double shot (of 1000), 37 1 = its attacks shoot, 38 template of the shot
                 boss(17, 800, 560, 880, 5, {33: 48, 34: 128, 35: 110, 36: 300, 37: 1, 38: SHOT_TEMPLATE}),
                 arena(960, 1280, 7),
                 # type 7: 33 close and 34 far range, 35 1 = its charge (action 10) ends in a call
                 # to the companions 36-39 (templates 9-12)
                 boss(18, 1200, 960, 1280, 3, {31: 50, 33: 40, 34: 100, 35: 1, 36: 9, 37: 10, 38: 11, 39: 12}),
                 # the shot's template: always active (4) but its own update is skipped (32)
                 T(19, 8, 8, flags=36, rect=HIDDEN)]
         + [T(20, x, 127, rect=(960, 0, 1280, 159)) for x in (1000, 1040, 1160, 1240)],
         scripts=[]))


def level_map(lv):
    cols, rows = lv['cols'], lv['rows']
    gfx = [[SKY] * cols for _ in range(rows)]
    col = [[0] * cols for _ in range(rows)]
    for y in range(lv['ground'], rows):
        for x in range(cols):
            gfx[y][x], col[y][x] = GROUND, 10
    for y, x0, x1 in lv['platforms']:
        for x in range(x0, x1 + 1):
            gfx[y][x], col[y][x] = PLATFORM, 17
    for y, x0, x1 in lv['blocks']:
        for x in range(x0, x1 + 1):
            gfx[y][x], col[y][x] = GROUND, 10
    for y in range(rows):
        for x in (0, cols - 1):
            gfx[y][x], col[y][x] = WALL, 10
    for x, y, g, c in lv.get('cells', []):
        gfx[y][x], col[y][x] = g, c
    objects = lv.get('objects', [])
    head = bytes([cols, rows, lv.get('flags', 0), 2 if objects else 1]) + bytes([1]) + utf('tiles')
    sprites = bytes([4]) + b''.join(bytes([0, i]) for i in range(4))   # (tileset, frame)
    defs = bytes([4]) + b''.join(bytes([i, 0]) for i in range(4))      # (sprite, transform)
    layers = sprites + defs + bytes(v for r in gfx for v in r)
    if objects:                           # the object layer: the same tiles, -1 (255) empty
        obj = [[255] * cols for _ in range(rows)]
        for x, y, g in objects:
            obj[y][x] = g
        layers += sprites + defs + bytes(v for r in obj for v in r)
    return (head + layers + bytes(v for r in col for v in r))


def scene(lv):
    out = struct.pack('>H', len(lv['actors']))
    for v in lv['actors']:
        out += bytes([len(v)]) + struct.pack('>%dh' % len(v), *v)
    out += bytes([len(lv['scripts'])])
    for length, members in lv['scripts']:
        out += struct.pack('>hB', length, len(members))
        for actor, rows in members:
            out += struct.pack('>hH', actor, len(rows))
            for step, action, x, y, bits in rows:
                out += struct.pack('>hBBhhB', step, action, 0, x, y, bits)
    return out


STYLES = [(0, 0), (1, 1), (2, 0)]          # (colour index, font): white, yellow bold, red
CHOICES = [('Bạn muốn gì?', [], ['Rèn đồ', 'Nâng cấp', 'Thôi'])]


def main():
    os.makedirs(os.path.join(RES, 'bin'), exist_ok=True)
    for name, (w, h, colors) in IMAGES.items():
        png(name, w, h, colors)
    write('animation.bin', bytes([len(MODULES)]) + b''.join(utf(m) for m in MODULES) + bytes([len(ANIMATIONS)])
          + b''.join(struct.pack('>i', len(a)) + a for a in ANIMATIONS))
    write('map.bin', table([level_map(lv) for lv in LEVELS]))
    write('scene.bin', table([scene(lv) for lv in LEVELS]))
    write('types.bin', struct.pack('>hh', PORTRAIT_ID, PUBLIC_ID) + bytes([len(LEVEL_ANIMATIONS)])
          + b''.join(bytes([len(r)]) + struct.pack('>%dh' % len(r), *r) for r in LEVEL_ANIMATIONS)
          + bytes([len(TYPES)]) + b''.join(struct.pack('>4h', *t) for t in TYPES))
    text = bytes([len(STYLES)]) + b''.join(struct.pack('>hh', *s) for s in STYLES) + bytes([len(CHOICES)])
    for question, signs, options in CHOICES:
        text += utf(question) + bytes([len(signs)]) + b''.join(struct.pack('>3h', *s) for s in signs)
        text += bytes([len(options)]) + b''.join(utf(o) for o in options)
    write('text.bin', text)


if __name__ == '__main__':
    main()
