#!/usr/bin/env python3
"""Writes src/main/resources/bin/l1.bin, the SMS pack config that SmsPackManager.loadConfig reads.

Layout (DataInputStream, big-endian; every array is preceded by its s4 length; UTF is u2 length +
modified UTF-8):
  numbers:UTF[] passwords:UTF[] channels:UTF[] contents:UTF[] prices:s4[] fees:s4[] doIndexes:s4[]
  valid:u1[] results:(s4 m, m x (s4, s4))[] services:UTF[] updates:UTF[] texts:UTF[]
  recommends:UTF[]  then s4 channelFlag
Pack numbers and messages come from PackTable, so numbers and passwords are empty (nothing is
XOR-decoded) and contents/channels are empty (nothing is prefixed).
Run: python3 src/main/data/make_l1.py
"""
import os
import struct

SLOTS = 6  # slot 1 = revive (state 21), slot 5 = activation (main menu "Chơi mới")

NUMBERS = []
PASSWORDS = []        # must not outnumber NUMBERS (number[i] is decoded with password[i])
CHANNELS = []         # needs >= 1 entry once CONTENTS has any
CONTENTS = []
PRICES = [1]          # prices[0]: messages per send step in computeSendCounts
FEES = [1, 2, 1, 1, 1, 1]  # messages a slot needs before it is complete (sentCounts == fees)
DO_INDEXES = []
VALID = [False, True, False, False, False, True]
RESULTS = []          # list of lists of (int, int)
SERVICES = []
UPDATES = []
TEXTS = [
    "",
    "Bạn có muốn hồi sinh tại chỗ? Gửi 2 tin nhắn để hồi sinh với đầy máu và nội lực.",
    "",
    "",
    "",
    "Kích hoạt trò chơi để chơi tiếp! Gửi 1 tin nhắn để kích hoạt, chỉ cần kích hoạt một lần.",
]
# 8 entries, each non-empty; '#' turns an entry off (""). [0] and [6] are main menu entries 2 and
# 3 (entry 2 does nothing when chosen, entry 3 opens the extra URL), [1] is supportNumber and [7]
# extraNumber (openUrl ignores ""). All off.
RECOMMENDS = ["#"] * 8
CHANNEL_FLAG = 0


def mutf8(s):
    out = bytearray()
    for ch in s:
        c = ord(ch)
        if c == 0:
            out += b"\xc0\x80"
        elif c > 0xFFFF:
            c -= 0x10000
            for u in (0xD800 + (c >> 10), 0xDC00 + (c & 0x3FF)):
                out += bytes([0xE0 | (u >> 12), 0x80 | ((u >> 6) & 0x3F), 0x80 | (u & 0x3F)])
        else:
            out += ch.encode("utf-8")
    return struct.pack(">H", len(out)) + bytes(out)


def s4(v):
    return struct.pack(">i", v)


def utf_array(a):
    return s4(len(a)) + b"".join(mutf8(x) for x in a)


def int_array(a):
    return s4(len(a)) + b"".join(s4(x) for x in a)


def build():
    assert len(PASSWORDS) <= len(NUMBERS)
    assert not CONTENTS or CHANNELS
    assert len(VALID) >= SLOTS and len(TEXTS) >= SLOTS and len(FEES) >= len(TEXTS)
    assert not TEXTS or PRICES
    assert len(RECOMMENDS) >= 8 and all(RECOMMENDS)
    data = utf_array(NUMBERS) + utf_array(PASSWORDS) + utf_array(CHANNELS) + utf_array(CONTENTS)
    data += int_array(PRICES) + int_array(FEES) + int_array(DO_INDEXES)
    data += s4(len(VALID)) + bytes(1 if v else 0 for v in VALID)
    data += s4(len(RESULTS))
    for pairs in RESULTS:
        data += s4(len(pairs)) + b"".join(s4(a) + s4(b) for a, b in pairs)
    data += utf_array(SERVICES) + utf_array(UPDATES) + utf_array(TEXTS) + utf_array(RECOMMENDS)
    data += s4(CHANNEL_FLAG)
    return data


if __name__ == "__main__":
    here = os.path.dirname(os.path.abspath(__file__))
    path = os.path.join(here, "..", "resources", "bin", "l1.bin")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(build())
    print("wrote", os.path.normpath(path))
