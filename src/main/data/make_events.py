#!/usr/bin/env python3
"""Writes src/main/resources/bin/event.bin, read by ItemTable.init/loadLevel (layout in ItemTable).

Dialog markup: '|' forces a line break (sign kind 0), '<n>' shows speech bubble n - 1 over the
dialog's actor (kind 1), '{n}' switches to text style n (kind 2), '{0}' back to style 0 (kind 3).
Commands are (op, args...) tuples padded to 6 shorts; a string arg is a label, written
('label', name) in the list, and becomes that command's index.
Run: python3 src/main/data/make_events.py
"""
import os
import re
import struct

(END, DIALOG, CHOICE, IFCHOICE, GOTO, SETFLAG, IFFLAG, ADDCOUNT, IFCOUNT, PAN, SCRIPT, SHOW, GIVE,
 COINS, FORGE, UPGRADE, TIMER, LEVEL, WIN, ACT, SLIDE, SHAKE, WIPE, FADE, EFFECT, BARS, PROGRESS, SLOW,
 FOCUS, HIDE) = range(30)

FLAG_TYPES = [0, 0, 2, 2]  # flag i < len(QUESTS) is quest i's state: 0 not given, 1 running, 2 done
COUNTERS = 4               # counter 0: talks with the level 0 smith
# counter 3: the level 0 scene has played
QUESTS = [  # name, detail, kind (99 = nothing to hand in)
    ("Đến thị trấn", "Thợ rèn nhờ bạn đi về phía đông, tới thị trấn gặp bạn của ông ấy.", 0),
    ("Rèn vũ khí", "Gom bảo thạch rồi nâng cấp vũ khí ở lò rèn.", 99),
]
# DIALOG args: type (0 box, 1 centred, 2 turns its own pages, text not drawn), actor template, portrait side,
# portrait frame, text. The other ops' args are listed in ItemTable.
LEVELS = [
    {  # level 0: template 1 smith (event 0), template 5 exit (event 1)
        "dialogs": [
            "<1>Chào thiếu hiệp! Ta là {1}thợ rèn{0} của làng này.",
            "Lại là ngươi à? Cần gì cứ nói.",
            "Ngươi hãy đi về phía đông,|tới thị trấn gặp bạn ta.",
            "Tạm biệt, đi đường cẩn thận!",
            "Lên đường tới thị trấn.",
        ],
        "events": [
            [(ADDCOUNT, 0, 1), (IFCOUNT, 0, 2, "first"),
             (ACT, 1, 2, 2, 1), (DIALOG, 0, 1, 1, 0, 1), (GOTO, "quest"),
             ("label", "first"), (DIALOG, 0, 1, 0, 0, 0),
             ("label", "quest"), (IFFLAG, 0, 0, "ask"), (DIALOG, 0, 1, 0, 0, 2), (SETFLAG, 0, 1),
             (PROGRESS, 480, 240), (EFFECT, 1, 14),
             ("label", "ask"), (CHOICE, 0),
             (IFCHOICE, 0, 0, "up"), (FORGE,),
             ("label", "up"), (IFCHOICE, 0, 1, "bye"), (UPGRADE,), (END,),
             ("label", "bye"), (PAN, 1, 40, 0, 4), (SLOW, 1), (SCRIPT, 1, 0), (SLOW, 0), (SHOW, 1),
             (EFFECT, 1, 6), (DIALOG, 0, 1, 0, 0, 3), (SCRIPT, 1, 1)],
            [(WIPE, 1), (FADE, 1, 700), (DIALOG, 2, -1, 0, -1, 4), (LEVEL, 1, 80, 704, 1)],
            # event 2 (the zone flag, template 11): the director's scene (script 1), once
            [(IFCOUNT, 3, 1, "play"), (END,), ("label", "play"), (ADDCOUNT, 3, 1), (SCRIPT, 12, 0)],
        ],
    },
    {  # level 1 (town): template 1 smith (event 0), template 2 exit (event 1)
        "dialogs": [
            "Ngươi tới rồi! Bạn ta nhờ ta giúp ngươi. Cầm lấy chút quà này.",
            "Chào mừng tới {1}thị trấn{0}! Lò rèn luôn mở cửa.",
            "Nhanh lên! Hãy tới cổng|trước khi hết giờ.",
        ],
        "events": [
            [(IFFLAG, 0, 1, "shop"), (BARS, 4), (DIALOG, 0, 1, 0, 0, 0), (SETFLAG, 0, 2), (SETFLAG, 1, 1),
             (COINS, 500), (GIVE, 1, 0),
             (FOCUS, 1), (SLIDE, 1, -512, 0, 12288, 0), (FOCUS, -1),
             (SHAKE, 2, 700), (EFFECT, 1, 5), (DIALOG, 0, 1, 0, 0, 2),
             (BARS, 5), (TIMER, 60), (HIDE, 1, 1), (END,),
             ("label", "shop"), (DIALOG, 0, 1, 0, 0, 1), (FORGE,)],
            [(TIMER, 0), (LEVEL, 2, 40, 127, 1)],
        ],
    },
    {  # level 2 (the bosses): template 1 exit (event 0)
        "dialogs": [
            "Chúc mừng! Bạn đã hoàn thành|hành trình.",
        ],
        "events": [
            [(DIALOG, 1, -1, 0, -1, 0), (WIN,)],
        ],
    },
]


def utf(s):
    b = s.encode("utf-8")  # no NUL or non-BMP characters here, so this is modified UTF-8
    return struct.pack(">H", len(b)) + b


def dialog(text):
    plain, signs = "", []
    for part in re.split(r"(\||\{\d+\}|<\d+>)", text):
        if part == "|":
            signs.append((len(plain), 0, 0))
        elif part.startswith("<"):
            signs.append((len(plain), 1, int(part[1:-1])))
        elif part.startswith("{"):
            n = int(part[1:-1])
            signs.append((len(plain), 2 if n else 3, n))
        else:
            plain += part
    return utf(plain) + struct.pack(">B", len(signs)) + b"".join(struct.pack(">3h", *s) for s in signs)


def event(cmds):
    labels, index = {}, 0
    for c in cmds:
        if c[0] == "label":
            labels[c[1]] = index
        else:
            index += 1
    out = [c for c in cmds if c[0] != "label"]
    body = b"".join(struct.pack(">6h", *([labels.get(a, a) for a in c] + [0] * (6 - len(c)))) for c in out)
    return struct.pack(">B", len(out)) + body


glob = struct.pack(">B", len(FLAG_TYPES)) + bytes(FLAG_TYPES) + struct.pack(">BB", COUNTERS, len(QUESTS))
glob += b"".join(utf(n) + utf(d) + struct.pack(">h", k) for n, d, k in QUESTS)
records = [struct.pack(">B", len(l["dialogs"])) + b"".join(dialog(t) for t in l["dialogs"])
           + struct.pack(">B", len(l["events"])) + b"".join(event(e) for e in l["events"]) for l in LEVELS]
offset, offsets = 2 + 4 * len(records) + len(glob), []
for r in records:
    offsets.append(offset)
    offset += len(r)
data = struct.pack(">h", len(records)) + b"".join(struct.pack(">i", o) for o in offsets) + glob + b"".join(records)
path = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "resources", "bin", "event.bin")
with open(path, "wb") as f:
    f.write(data)
print(path, len(data), "bytes")
