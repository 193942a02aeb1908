#!/usr/bin/env python3
"""Writes ../resources/bin/item.bin (Item tables, shop lists) and ui.bin (WidgetRenderer layout).
Layouts are in the loaders' comments (Item.java, WidgetRenderer.java); big-endian like DataInputStream."""
import os, struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'resources', 'bin')

def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b

def shorts(v):
    return struct.pack('>B', len(v)) + struct.pack('>%dh' % len(v), *v)

def bonus(**kw):  # stat deltas: hp 0, maxhp 1, mp 2, maxmp 3, atk 4, def 5 (Player.stats)
    b = [0] * 12
    for k, v in kw.items():
        b[{'hp': 0, 'maxhp': 1, 'mp': 2, 'maxmp': 3, 'atk': 4, 'df': 5}[k]] = v
    return b

# type 0: name, description, note, (icon, price, required level, slot 0 weapon/1 armour/4 accessory), bonuses
EQUIP = [
    ('Kiếm Sắt', 'Kiếm thường', 'Vũ khí khởi đầu', (0, 100, 1, 0), bonus(atk=10)),
    ('Rìu Chiến', 'Rìu nặng', 'Cần cấp 2', (1, 300, 2, 0), bonus(atk=20)),
    ('Trường Thương', 'Thương dài', 'Cần cấp 3', (2, 600, 3, 0), bonus(atk=30)),
    ('Giáp Da', 'Phòng ngự + 8&Sinh lực + 20', 'Giáp nhẹ', (3, 200, 1, 1), bonus(df=8, maxhp=20)),
    ('Giáp Thép', 'Phòng ngự + 20&Sinh lực + 50', 'Cần cấp 5', (3, 800, 5, 1), bonus(df=20, maxhp=50)),
    ('Ngọc Bội', 'Pháp lực + 30&Sinh lực + 30', 'Trang sức', (4, 400, 2, 4), bonus(maxmp=30, maxhp=30)),
    ('Huy Hiệu Cũ', 'Sinh lực + 5', 'Kỷ vật, không bán được', (4, 0, 1, 4), bonus(maxhp=5)),
]
# type 1: (icon, price, required level, group 0 usable/1 other/4 material); 0-2 are the stones 4096-4098
ITEMS = [
    ('Kiếm Hồn Thạch', 'Đá nâng cấp kiếm', 'Nguyên liệu', (5, 50, 0, 4), bonus()),
    ('Thương Hồn Thạch', 'Đá nâng cấp thương', 'Nguyên liệu', (6, 50, 0, 4), bonus()),
    ('Phủ Hồn Thạch', 'Đá nâng cấp rìu', 'Nguyên liệu', (7, 50, 0, 4), bonus()),
    ('Thuốc Hồi Máu', 'Hồi 50 sinh lực', 'Dùng được', (8, 20, 0, 0), bonus(hp=50)),
    ('Thuốc Hồi Pháp', 'Hồi 30 pháp lực', 'Dùng được', (9, 20, 0, 0), bonus(mp=30)),
    ('Hồi Thành Quyển', 'Trở về thành', 'Dùng được', (10, 100, 0, 0), bonus()),
    ('Thư Tín', 'Thư gửi thợ rèn', 'Không bán được', (10, 0, 0, 1), bonus()),
]
# type 2: (icon, group, required level, 0, 0, 0, price)
SKILLS = [
    ('Kiếm Khí', 'Chém ra luồng kiếm khí', 'Kỹ năng', (11, 0, 1, 0, 0, 0, 1000)),
    ('Liên Hoàn Trảm', 'Chém liên tiếp', 'Kỹ năng', (12, 0, 1, 0, 0, 0, 1000)),
    ('Hộ Thể Thần Công', 'Giảm sát thương nhận', 'Kỹ năng', (13, 0, 1, 0, 0, 0, 1000)),
]
SHOPS = [[0, 1, 2, 3, 4, 5], [0, 1, 2, 3, 4, 5], [0, 1, 2]]
RATE = [100]

def item_bin():
    out = b''
    for table in (EQUIP, ITEMS, [s + ([0] * 12,) for s in SKILLS]):
        out += struct.pack('>B', len(table))
        for name, desc, note, rec, bon in table:
            out += utf(name) + utf(desc) + utf(note) + shorts(rec) + shorts(bon)
    for shop in SHOPS:
        out += shorts(shop)
    return out + shorts(RATE)

# --- UI layout: record = 0,0, sprite on, sprite action, fill, border, 0, text, x,y,w,h, align, mode, sel on, sel action
TEXTS = []
def W(x=0, y=0, w=0, h=0, text=None, fill=0, border=0, mode=2, sel=-1, focus=-1):
    t = -1
    if text is not None:  # a plain label gets room: drawWidget breaks at a space near its right edge
        w = w if fill else max(w, 200)
        t = len(TEXTS)
        TEXTS.append(text)
    return [0, 0, -1, -1, fill, border, 0, t, x, y, w, h, 0, mode, sel, focus]

# Fonts.palette indices: 2 black, 3 navy, 4 teal, 5 grey
BG = lambda: W(0, 0, 128, 160, fill=3)
TITLE = lambda t: W(0, 0, 128, 13, ' ' + t, fill=4)
HINT = lambda t: W(0, 147, 128, 13, ' ' + t, fill=4)
MARK, TAB = 15, 14  # icons: focus marker, selected tab

def screen(count, widgets):
    return [widgets.get(i, W()) for i in range(count)]

S = {}
hub = ['Trạng thái', 'Trang bị', 'Túi đồ', 'Nâng cấp vũ khí', 'Kỹ năng', 'Nhiệm vụ', 'Hướng dẫn']
d = {0: BG(), 1: TITLE('Lò rèn'), 9: HINT('OK: chọn   Phải: thoát')}
for k, label in enumerate(hub):
    d[2 + k] = W(2, 16 + 18 * k, 14, 16, focus=MARK)
    d[10 + k] = W(20, 18 + 18 * k, 104, 14, label)
S[0] = screen(17, d)

d = {0: BG(), 1: TITLE('Trạng thái'), 2: HINT('Phải: trở về')}
for k, label in enumerate(['Kim tiền', 'Phòng ngự', 'Công kích', 'Pháp lực', 'Sinh lực', 'Kinh nghiệm', 'Cấp bậc']):
    d[11 + k] = W(4, 18 + 18 * k, 62, 14, label)
    d[18 + k] = W(64, 16 + 18 * k, 62, 14)
S[1] = screen(25, d)

d = {0: BG(), 1: TITLE('Trang bị'), 23: W(2, 137, 120, 23, mode=1), 36: W(124, 67, 3, 69)}
for k, label in enumerate(['Phòng ngự', 'Công kích', 'Pháp lực', 'Sinh lực']):
    d[10 + k] = W(4, 14 + 13 * k, 58, 13, label)
    d[18 + k] = W(60, 12 + 13 * k, 36, 13)
    d[39 + k] = W(94, 12 + 13 * k, 34, 13)
for i in range(3):
    y = 67 + 23 * i
    d[24 + i] = W(0, y, 228, 23, focus=MARK)      # centre x 114: the marker sits at the right
    d[27 + 3 * i] = W(18, y - 1, 84, 11)
    d[28 + 3 * i] = W(0, y, 16, 24)
    d[29 + 3 * i] = W(18, y + 10, 84, 11)
S[2] = screen(43, d)

d = {0: BG(), 1: TITLE('Túi đồ'), 21: W(2, 102, 124, 58, mode=0), 42: W(125, 29, 3, 72)}
for t, label in enumerate(['Dùng', 'Đồ', 'Đá', 'Khác']):
    d[5 + t] = W(32 * t, 14, 31, 13, label, fill=2, border=5, sel=0, focus=TAB)  # no lead space: it would wrap
for i in range(4):
    y = 29 + 18 * i
    d[25 + i] = W(0, y, 12, 18, focus=MARK)
    d[29 + 3 * i] = W(12, y, 16, 18)
    d[30 + 3 * i] = W(28, y, 76, 18)
    d[31 + 3 * i] = W(104, y, 20, 18)
S[3] = screen(43, d)

S[4] = screen(20, {0: BG(), 1: TITLE('Nâng cấp vũ khí'), 2: HINT('Trái/phải: đổi  OK: rèn'),
                   13: W(0, 34, 128, 13), 14: W(56, 16, 16, 16), 19: W(2, 48, 124, 36), 15: W(2, 86, 124, 60, mode=0)})

d = {0: BG(), 1: TITLE('Kỹ năng'), 2: HINT('OK: học (1000 kim tiền)'),
     10: W(4, 16, 50, 13, 'Pháp lực'), 11: W(4, 30, 50, 13, 'Sinh lực'), 14: W(54, 16, 70, 13), 15: W(54, 30, 70, 13)}
for i in range(3):
    d[20 + i] = W(0, 48 + 20 * i, 14, 18, focus=MARK)
    d[23 + i] = W(16, 50 + 20 * i, 110, 16)
S[5] = screen(26, d)

d = {0: BG(), 1: TITLE('Nhiệm vụ'), 12: W(2, 84, 124, 62, mode=1), 13: HINT('Phải: trở về')}
for i in range(4):
    d[14 + i] = W(0, 16 + 16 * i, 14, 16, focus=MARK)
    d[18 + i] = W(16, 17 + 16 * i, 110, 15)
S[6] = screen(22, d)

d = {0: BG(), 1: TITLE('Hướng dẫn'), 9: HINT('Phải: trở về')}
for k, line in enumerate(['Lên/xuống: chọn dòng', 'Trái/phải: đổi mục', 'OK: xác nhận', 'Phải: trở về',
                          'Nâng cấp cần Hồn Thạch', 'Trang bị, #: cửa hàng', 'Bán được nửa giá']):
    d[2 + k] = W(4, 18 + 18 * k, 120, 14, line)
S[7] = screen(10, d)

S[8] = screen(3, {0: W(14, 66, 100, 28, fill=2, border=5), 2: W(14, 72, 100, 13)})
S[9] = screen(10, {0: W(24, 44, 80, 84, fill=2, border=5), 1: W(28, 46, 72, 13, 'Chọn'),
                   2: W(28, 60, 34, 14, ' Dùng', sel=0, focus=TAB), 3: W(66, 60, 34, 14, ' Bán', sel=0, focus=TAB),
                   4: W(28, 80, 28, 13, 'HP'), 8: W(28, 94, 28, 13, 'MP'), 9: W(28, 108, 28, 13, 'KN'),
                   5: W(56, 78, 46, 13), 6: W(56, 92, 46, 13), 7: W(56, 106, 46, 13)})
S[10] = []
d = {0: BG(), 10: W(0, 0, 14, 14, focus=MARK), 11: W(64, 0, 14, 14, focus=MARK),
     12: W(16, 1, 48, 13, 'Trang bị'), 13: W(80, 1, 48, 13, 'Vật phẩm'),
     14: W(2, 14, 56, 13, 'Kim tiền:'), 16: W(0, 30, 128, 1, fill=5), 28: W(60, 14, 66, 13),
     19: W(2, 114, 124, 44, mode=0), 29: W(125, 32, 3, 80)}
for i in range(5):
    y = 32 + 16 * i
    d[23 + i] = W(0, y, 12, 16, focus=MARK)
    d[30 + 2 * i] = W(12, y, 16, 16)
    d[31 + 2 * i] = W(28, y, 66, 16)
    d[40 + i] = W(94, y, 30, 16)
S[11] = screen(45, d)
S[12] = screen(8, {0: W(14, 48, 100, 64, fill=2, border=5), 5: W(14, 50, 100, 13), 7: W(14, 64, 100, 13),
                   1: W(18, 80, 50, 13, 'Số lượng'), 4: W(68, 80, 44, 13), 2: W(18, 94, 50, 13, 'Tổng'), 6: W(68, 94, 44, 13)})

def ui_bin():
    out = struct.pack('>B', len(S))
    for n in range(len(S)):
        out += struct.pack('>B', len(S[n]))
        for rec in S[n]:
            out += struct.pack('>16h', *rec)
    out += struct.pack('>H', len(TEXTS))
    for t in TEXTS:
        out += utf(t) + struct.pack('>B', 0)
    return out

for name, data in (('item.bin', item_bin()), ('ui.bin', ui_bin())):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)
