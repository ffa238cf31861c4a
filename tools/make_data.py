#!/usr/bin/env python3
"""Writes the game's data files and placeholder art into src/main/resources.

Run from the project root: python3 tools/make_data.py. The art is flat colour, one colour a
family; the sizes are the ones the drawing code implies.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def short(*values):
    return b"".join(struct.pack(">h", v) for v in values)


def utf(text):
    data = text.encode("utf-8")
    return struct.pack(">H", len(data)) + data


def write(path, data):
    path = os.path.join(OUT, path.lstrip("/"))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def png(width, height, rgb, row=None):
    """A flat-colour RGB PNG, or one whose every row is the given pixels."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    row = b"\0" + (row or bytes(((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255)) * width)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))


def table(rows):
    return short(len(rows), len(rows[0])) + b"".join(short(*row) for row in rows)


def strings(texts):
    return short(len(texts)) + b"".join(utf(t) for t in texts)


def sprite(path, frames, slots, actions):
    """frames: (id, width, height, anchor x, anchor y, colour); slots: lists of (frame id, x, y);
    actions: lists of cells (slot, extra ticks, layers of boxes (x, y, w, h))."""
    data = utf("CartoonEditV1.0.0") + b"\0" + short(len(frames)) + b"\0\1"
    for (fid, w, h, ax, ay, _) in frames:
        data += short(fid) + b"\0" + short(0, 0, w, h, ax, ay)
    data += short(len(slots))
    for parts in slots:
        data += short(len(parts)) + b"".join(b"\0" + short(fid, x, y) for (fid, x, y) in parts)
    data += short(len(actions))
    for cells in actions:
        data += short(len(cells))
        for (slot, ticks, layers) in cells:
            data += short(slot) + bytes([ticks]) + short(len(layers))
            for boxes in layers:
                data += short(len(boxes)) + b"".join(short(*box) for box in boxes)
    write(path + ".ct", data)
    bodies = [("f-%d.png" % fid, png(w, h, colour)) for (fid, w, h, _, _, colour) in frames]
    pkg = utf("PKG0") + struct.pack(">i", len(bodies))
    pkg += b"".join(utf(name) + struct.pack(">i", len(body)) for (name, body) in bodies)
    write(path + ".pkg", pkg + b"".join(body for (_, body) in bodies))


def tank(path, colour):
    """Actions 0-2 idle, 3-5 move, 6-8 attack, 9-11 hurt (up, down, side facing left), 12 dying.
    Cell 0 of each holds layer 0 the body box, 1 the muzzle box, 2 the body box again."""
    body = (-11, -11, 22, 22)
    muzzles = [(-2, -22, 4, 4), (-2, 18, 4, 4), (-22, -2, 4, 4)]
    frames = [(0, 22, 22, 11, 11, colour), (1, 4, 10, 2, 5, 0x202020), (2, 10, 4, 5, 2, 0x202020),
              (3, 22, 22, 11, 11, 0xffffff), (4, 22, 22, 11, 11, 0x303030)]
    barrels = [(1, 0, -14), (1, 0, 14), (2, -14, 0)]
    slots = [[(0, 0, 0), b] for b in barrels] + [[(3, 0, 0), b] for b in barrels] + [[(4, 0, 0)]]
    actions = []
    for state in range(4):
        for facing in range(3):
            slot = facing + (3 if state == 3 else 0)
            layers = [[body], [muzzles[facing]], [body]]
            actions.append([(slot, 1, layers), (slot, 1, [])])
    actions.append([(6, 2, [[body], [], [body]]), (3, 2, []), (6, 2, []), (6, 2, [])])
    sprite(path, frames, slots, actions)


def level_map(level, width, height, start, spawns, objects, rocks, bushes):
    ground = [[1 if r in (0, height - 1) or c in (0, width - 1) else 0 for c in range(width)] for r in range(height)]
    overlay = [[0] * width for _ in range(height)]
    collision = [row[:] for row in ground]
    for (r, c) in rocks:
        ground[r][c] = 2
        collision[r][c] = 3
    for (r, c) in bushes:
        overlay[r][c] = 3
    data = short(width, height, 3)
    for layer in (ground, overlay, collision):
        data += b"".join(short(*row) for row in layer)
    data += short(*start) + short(len(spawns)) + b"".join(short(*s) for s in spawns)
    data += short(len(objects)) + b"".join(short(e, k, t, a, c * 24, r * 24 + 12) for (e, k, t, a, r, c) in objects)
    write("/dat/map_%d.dat" % level, data)


def main():
    images = {
        "/OC.io": (26, 9, 0xf0c030), "/SJ.io": (6, 5, 0xc0c0c0), "/cansel.io": (8, 8, 0xc0c0c0),
        "/helpIndex.io": (40, 16, 0x406080), "/helpTitle.io": (46, 55, 0xd0d8e8), "/logo0.io": (120, 60, 0x204080),
        "/num1.io": (50, 7, 0xffffff), "/num2.io": (72, 11, 0xffffff), "/num22.io": (72, 11, 0xffffff),
        "/num3.io": (286, 22, 0xffffff), "/poundPanel.io": (20, 14, 0x406080), "/poundSJ.io": (8, 8, 0xf0c030),
        "/sound.io": (160, 40, 0x406080), "/ui/cover.io": (320, 240, 0x203040), "/ui/cover2.io": (320, 240, 0x304050),
        "/ui/bar.io": (110, 22, 0x3a4a6a), "/ui/barZ.io": (110, 22, 0xf0c030), "/ui/selectBar.io": (80, 14, 0x5a6a8a),
        "/ui/about.io": (60, 16, 0xd0d8e8), "/ui/help.io": (60, 16, 0xd0d8e8), "/ui/start_mission.io": (60, 16, 0xd0d8e8),
        "/ui/back_mainmenu.io": (200, 40, 0x806040), "/ui/exit_word.io": (200, 40, 0x804040),
        "/ui/clear_rms_word.io": (200, 40, 0x408040), "/ui/jiantou.io": (10, 9, 0xf0c030),
        "/ui/square_little.io": (10, 10, 0x808080), "/ui/question_mark_little.io": (10, 10, 0x40a0f0),
        "/ui/lock_little.io": (10, 10, 0xa04040), "/ui/select_yes.io": (10, 10, 0x40c040),
        "/ui/new_select.io": (40, 16, 0x40c040), "/ui/new_cancel.io": (40, 16, 0xc04040),
        "/ui/top_left1.io": (10, 10, 0x6a5a3a), "/ui/top_left2.io": (10, 10, 0x6a5a3a),
        "/ui/top_bar1.io": (16, 10, 0x8a7a5a), "/ui/top_bar2.io": (16, 10, 0x8a7a5a),
        "/ui2/update_black_bar.io": (252, 18, 0x202020), "/ui2/update_white_bar.io": (252, 18, 0xe0e0e0),
        "/ui2/zairu.io": (80, 16, 0xd0d8e8), "/ui2/qiangH.io": (8, 8, 0x808080),
        "/things/b/shadow.io": (28, 28, 0x202020),
        "/things/b/b0.io": (24, 24, 0x705030), "/things/b/b1.io": (24, 24, 0x505070),
        "/things/bullet/b0.io": (6, 10, 0xffff60), "/things/bullet/b1.io": (6, 10, 0xff6060),
        "/things/bullet/b2.io": (6, 10, 0xff9040),
    }
    for i in range(9):
        images["/ui/menu%d.io" % i] = (80, 14, 0xd0d8e8)
    for i in range(3):
        images["/ui/head%d.io" % i] = (40, 40, 0x806050)
    for name in ("jixu", "volumeY", "volumeN", "white_point", "green_point", "yellow_panel", "yellow_panel1", "num",
                 "start_mission_top", "start_mission_bottom"):
        images["/ui/%s.io" % name] = (8, 8, 0xc0c0c0)
    for path, (w, h, colour) in images.items():
        write(path, png(w, h, colour))
    # tile strip: 0 ground, 1 wall, 2 rock, 3 bush
    strip = b"".join(bytes(((c >> 16) & 255, (c >> 8) & 255, c & 255)) * 24 for c in (0x6a8a4a, 0x8a8a8a, 0x5a4a3a, 0x2a6a2a))
    write("/things/b/tiles.io", png(96, 24, 0, strip))

    tank("/tank/hero", 0x40a040)
    for index, colour in ((0, 0xb04030), (1, 0xc07020), (2, 0x8030a0), (4, 0x606060)):
        tank("/tank/enemy%d" % index, colour)
    # b7: the shield, one action per facing; b8: 0 explosion, 1 spark, 2 hit, 3 and 4 drops; b9: one frame
    sprite("/things/b/b7", [(0, 20, 6, 10, 3, 0x40e0e0), (1, 6, 20, 3, 10, 0x40e0e0)], [[(0, 0, 0)], [(1, 0, 0)]],
           [[(0, 0, [])], [(0, 0, [])], [(1, 0, [])], [(1, 0, [])]])
    sprite("/things/b/b8", [(0, 8, 8, 4, 4, 0xff8000), (1, 16, 16, 8, 8, 0xff8000), (2, 24, 24, 12, 12, 0xffb000),
                            (3, 6, 6, 3, 3, 0xffff00), (4, 10, 10, 5, 5, 0xff0000), (5, 12, 12, 6, 6, 0xe0c000)],
           [[(0, 12, -12)], [(1, 12, -12)], [(2, 12, -12)], [(3, 0, 0)], [(4, 0, 0)], [(5, 0, 0)]],
           [[(0, 1, []), (1, 1, []), (2, 1, [])], [(3, 1, [])], [(4, 1, [])], [(5, 3, [])], [(5, 6, [])]])
    sprite("/things/b/b9", [(0, 8, 8, 4, 4, 0x808080)], [[(0, 0, 0)]], [[(0, 0, [])]])
    # b0: a block anchored bottom-left, actions 0 whole, 1 hit, 2 rubble
    sprite("/things/b/b0", [(0, 24, 24, 0, 24, 0x705030), (1, 24, 24, 0, 24, 0xffffff), (2, 24, 8, 0, 8, 0x403020)],
           [[(0, 0, 0)], [(1, 0, 0)], [(2, 0, 0)]], [[(0, 0, [])], [(1, 1, [])], [(2, 0, [])]])
    # b1: a turret anchored bottom-centre; action 0 holds its box in layer 1, attack action a (3-6)
    # its muzzle in layer a
    box = (-12, -24, 24, 24)
    muzzles = [(-2, -30, 4, 4), (-2, 2, 4, 4), (-18, -14, 4, 4), (14, -14, 4, 4)]
    attacks = [[(0, 1, [[] for _ in range(a + 3)] + [[muzzles[a]]])] for a in range(4)]
    sprite("/things/b/b1", [(0, 24, 24, 12, 24, 0x505070), (1, 24, 24, 12, 24, 0xffffff), (2, 24, 8, 12, 8, 0x303040)],
           [[(0, 0, 0)], [(1, 0, 0)], [(2, 0, 0)]],
           [[(0, 0, [[box], [box]])], [(1, 1, [])], [(2, 0, [])]] + attacks)
    sprite("/logo", [(i, 40 + 20 * i, 30, 20 + 10 * i, 15, 0x204080 + 0x101010 * i) for i in range(4)],
           [[(i, 0, 0)] for i in range(4)], [[(i, 2, []) for i in range(4)]])

    # the tank table: row 0 the player, then enemies by spawn id (column 1), and the talk masks
    tanks = [
        # 1 id, 2 step, 3 points, 4 damage, 5 health, 6 sprite, 7 shot, 8 behaviour, 9 fire ticks, 10 speed mode,
        # 11 other step, 12-13 box, 14 shield sheet, 15 shield mode, 16 shield ticks, 17 sense ticks, 19 range,
        # 20-23 talk chances
        [0, 0, 4, 0, 0, 100, 15, 0, 0, 0, -1, 4, 22, 22, 1, 0, 20, 10, 0, 0, 20, 20, 20, 100],
        [0, 1, 2, 100, 10, 30, 0, 1, 0, 40, 0, 3, 22, 22, 1, 0, 10, 5, 0, 120, 0, 30, 30, 100],
        [0, 2, 2, 100, 10, 40, 1, 1, 1, 30, 1, 1, 22, 22, 1, 1, 30, 5, 0, 150, 0, 30, 30, 100],
        [0, 3, 0, 100, 10, 60, 2, 1, 2, 30, 0, 0, 22, 22, 1, 0, 10, 5, 0, 0, 0, 0, 30, 100],
        [0, 4, 3, 100, 20, 30, 4, 1, 3, 30, 0, 3, 22, 22, 1, 0, 10, 5, 0, 150, 0, 30, 30, 100],
    ]
    masks = [[1, -1, 2, 4]] + [[-1, 8, 16, 32]] * 4
    write("/dat/tank_0.dat", table(tanks) + short(len(masks), 4) + b"".join(struct.pack(">4q", *m) for m in masks))
    # shots: 0 image, 1 removed on hit, 2-3 terrain range, 4 speed, 5 impact effect, 6 hit effect, 8 shake
    write("/dat/zidan_0.dat", table([[0, 1, 3, 3, 10, 1, 2, 0, 0], [1, 1, 3, 3, 6, 1, 2, 0, 1], [2, 1, 3, 3, 5, 1, 2, 0, 0]]))
    # kind-0 objects: 0-1 offset, 2 width, 4 drops at once (-1), 5-7 collision by action, 9 health,
    # 10-12 drops, 13 hit by enemies, 15 height, 16 rows marked
    write("/dat/bigTile_z_0.dat", table([[0, 0, 1, 0, 0, 2, 2, 0, 0, 3, 0, 3, 0, 0, 0, 1, 1],
                                         [0, 0, 1, 0, -1, 2, 2, 0, 0, 5, 4, 3, 4, 1, 0, 1, 1]]))
    # kind-1 objects: 0-1 offset, 3 health, 4-5 drops, 6 width, 8 height, 9 rows marked, 11 fires,
    # 12 damage, 14 sensing reach, 15 fire ticks, 16 shot
    write("/dat/bigTile_c_0.dat", table([[12, 0, 0, 4, 3, 4, 1, 0, 1, 1, 0, 1, 10, 0, 150, 25, 2]]))
    # levelUp: row 0 health, 1 attack and the shot type (three values a level), 2 fire interval (ms); no level above 0
    write("/dat/levelUp_0.dat", table([[100, 0, -1, -1], [10, 0, 0, -1], [300, 0, -1, -1]] + [[-1] * 4] * 4))
    write("/dat/guanDate_0.dat", table([[0] * 8 + [-1]] * 4))
    about = "About\n\nA tank game for a 320x240 phone screen.\n\n" + "\n".join(
        "Line %d of the about text." % i for i in range(1, 16))
    keys = "Keys\n" + "\n".join(["Arrows: turn, then drive", "Enter or 5: fire", "F1, F2: the soft keys",
                                  "F1 or F2 in play: pause", "#: skip a text", "", "Purple tanks are the targets:", "destroy them all to clear the level.",
                                  "Red tanks fire on a timer.", "Orange tanks hunt you down.", "Grey tanks ram you.",
                                  "Brown blocks break, rocks stop shots,", "grey walls stop everything."])
    names = ["Level %d" % (i + 1) for i in range(4)]
    descriptions = ["Destroy the target tank. Mind the turret.", "Two targets behind rocks.",
                    "Hunters guard the targets.", "The last stand."]
    write("/dat/help.dat", strings([about, "Drive your tank and destroy every target tank of a level.", keys,
                                    "Grey blocks break after three shots.", "Turrets fire when you pass beside them.",
                                    "The shield blocks shots from the front.", "Every level is cleared. The end."]
                                   + names + descriptions))
    write("/dat/name.dat", strings(["Got you!", "Ouch!", "I am hit...", "Fire!", "Take that!", "Noooo!"]))
    write("/dat/sms.dat", table([[0, 20, 0, 1, 1, 0, 0]]))
    write("/dat/smsStr.dat", strings(["Open every level"]))

    # level maps: spawns are (row, column, id); objects (enabled, kind, stat row, state, row, column)
    level_map(0, 20, 15, (3, 3), [(3, 15, 3), (10, 4, 1), (11, 15, 2), (6, 10, 4)],
              [(1, 0, 0, 0, 6, 6), (1, 0, 1, 0, 6, 7), (1, 1, 0, 0, 9, 10), (0, 0, 0, 1, 12, 8)],
              [(4, 12), (4, 13), (8, 3)], [(2, 8), (2, 9)])
    level_map(1, 24, 16, (3, 3), [(3, 20, 3), (12, 20, 3), (8, 12, 1), (13, 5, 2)],
              [(1, 0, 0, 0, 5, 17), (1, 1, 0, 0, 9, 16), (0, 1, 0, 0, 13, 10)],
              [(r, 18) for r in range(2, 7)] + [(r, 18) for r in range(10, 14)], [(6, 6)])
    level_map(2, 26, 18, (2, 2), [(4, 22, 3), (14, 22, 3), (9, 12, 2), (12, 6, 2), (5, 14, 4)],
              [(1, 1, 0, 0, 8, 18), (1, 0, 0, 0, 4, 8), (0, 0, 0, 2, 15, 3)],
              [(r, 20) for r in range(3, 15)], [(9, 4), (9, 5)])
    level_map(3, 28, 20, (2, 2), [(10, 24, 3), (16, 14, 3), (4, 20, 2), (12, 8, 2), (16, 22, 1)],
              [(1, 1, 0, 0, 10, 20), (1, 1, 0, 0, 14, 12), (1, 0, 1, 0, 6, 10), (0, 1, 0, 3, 3, 6)],
              [(r, 16) for r in range(5, 12)], [(15, 4)])

    # a few notes of MIDI: format 0, one track
    notes = b"".join(b"\0\x90" + bytes([n]) + b"\x60\x30\x80" + bytes([n]) + b"\0" for n in (60, 64, 67, 72))
    track = b"\0\xc0\x00" + notes + b"\0\xff\x2f\0"
    write("/play.mid", b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", len(track)) + track)


if __name__ == "__main__":
    main()
