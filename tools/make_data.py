#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources: the packed files l.bin, t.bin, a.bin and
m.bin, the PNG images and the .img sprite sources and tiles. All art is a blank placeholder of one
flat colour. Run from the project's root: python3 tools/make_data.py"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# Glyph n of the font is character GLYPHS[n]; text codes are 0 end, 1 new line, 2 space, 4 + n.
GLYPHS = 'ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,!?-:\'()/+*#%&=<>'
GLYPH_W, GLYPH_H, GLYPH_ADVANCE = 5, 7, 6


def encode(text):
    out = bytearray()
    for ch in text.upper():
        if ch == '\n':
            out.append(1)
        elif ch == ' ':
            out.append(2)
        else:
            out.append(4 + GLYPHS.index(ch))
    out.append(0)
    return bytes(out)


def text_table(strings):
    """loadTextTable(): 4 skipped bytes, short byte count, short string count, bytes, offsets."""
    data, offsets = bytearray(), []
    for s in strings:
        offsets.append(len(data))
        data += encode(s)
    return (b'\0' * 4 + struct.pack('>hh', len(data), len(strings)) + bytes(data)
            + b''.join(struct.pack('>h', o) for o in offsets))


def packed(records):
    """openResource(): int count, int absolute offsets, then int-length-prefixed records."""
    head = 4 + 4 * len(records)
    offsets, pos = [], head
    for r in records:
        offsets.append(pos)
        pos += 4 + len(r)
    return (struct.pack('>i', len(records)) + b''.join(struct.pack('>i', o) for o in offsets)
            + b''.join(struct.pack('>i', len(r)) + r for r in records))


def png(w, h, rgb):
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def img(w, h, rgb):
    """readImageFile(): int width, int height, then length-prefixed pixel indices, palette, alpha."""
    pixels = b'\0' * (w * h)
    return (struct.pack('>ii', w, h) + struct.pack('>i', len(pixels)) + pixels
            + struct.pack('>i', 3) + bytes(rgb) + struct.pack('>i', 0))


def font_tables():
    """loadFontTables(): glyph count, y offset, clip-width count, clip height, advance count,
    space advance, digit base, one skipped byte, x offsets, clip widths, advances."""
    n = len(GLYPHS)
    return (struct.pack('>bbbbbbbb', n, 0, n, GLYPH_H, n, 4, GLYPHS.index('0'), 0)
            + b''.join(struct.pack('>h', i * GLYPH_ADVANCE) for i in range(n))
            + bytes([GLYPH_W] * n) + bytes([GLYPH_ADVANCE] * n))


LANGUAGES = ['ENGLISH', 'DEUTSCH', 'FRANCAIS', 'ESPANOL', 'ITALIANO']
# Menu texts (l.bin 3 + language): 0 continue, 1 new game, 3 help, 4 about, 7 about body, 8 exit
# question, 9 new game title, 10..12 new game choices, 13 overwrite question, 14, 15, 17 help
# figures, 16 cheat mark, 18 exit.
MENU = [
    ['CONTINUE', 'NEW GAME', 'OPTIONS', 'HELP', 'ABOUT', '', '', 'A GAME FOR\nPHONES\n\nMADE BY\nTHE TEAM',
     'EXIT THE\nGAME?', 'NEW GAME', 'EASY', 'NORMAL', 'HARD', 'OVERWRITE\nTHE SAVED\nGAME?', 'VERSION ', '.',
     '*', 'KEYS', 'EXIT'],
    ['WEITER', 'NEUES SPIEL', 'OPTIONEN', 'HILFE', 'INFO', '', '', 'EIN SPIEL FUER\nTELEFONE\n\nVOM TEAM',
     'SPIEL\nBEENDEN?', 'NEUES SPIEL', 'LEICHT', 'NORMAL', 'SCHWER', 'GESPEICHERTES\nSPIEL\nUEBERSCHREIBEN?',
     'VERSION ', '.', '*', 'TASTEN', 'ENDE'],
    ['CONTINUER', 'NOUVEAU JEU', 'OPTIONS', 'AIDE', 'INFOS', '', '', 'UN JEU POUR\nTELEPHONES\n\nPAR L\'EQUIPE',
     'QUITTER\nLE JEU?', 'NOUVEAU JEU', 'FACILE', 'NORMAL', 'DIFFICILE', 'ECRASER\nLA PARTIE?', 'VERSION ', '.',
     '*', 'TOUCHES', 'QUITTER'],
    ['CONTINUAR', 'JUEGO NUEVO', 'OPCIONES', 'AYUDA', 'ACERCA', '', '', 'UN JUEGO PARA\nTELEFONOS\n\nDEL EQUIPO',
     'SALIR DEL\nJUEGO?', 'JUEGO NUEVO', 'FACIL', 'NORMAL', 'DIFICIL', 'SOBRESCRIBIR\nLA PARTIDA?', 'VERSION ',
     '.', '*', 'TECLAS', 'SALIR'],
    ['CONTINUA', 'NUOVO GIOCO', 'OPZIONI', 'AIUTO', 'INFO', '', '', 'UN GIOCO PER\nTELEFONI\n\nDAL TEAM',
     'USCIRE DAL\nGIOCO?', 'NUOVO GIOCO', 'FACILE', 'NORMALE', 'DIFFICILE', 'SOVRASCRIVERE\nLA PARTITA?',
     'VERSIONE ', '.', '*', 'TASTI', 'ESCI'],
]
# Soft-key texts (l.bin 13 + language): 2 next, 3 back, 4 no, 5 yes, 7 menu, 8 select, 10 skip.
SOFT = [
    ['', '', 'NEXT', 'BACK', 'NO', 'YES', '', 'MENU', 'SELECT', '', 'SKIP'],
    ['', '', 'WEITER', 'ZURUECK', 'NEIN', 'JA', '', 'MENUE', 'WAEHLEN', '', 'WEITER'],
    ['', '', 'SUITE', 'RETOUR', 'NON', 'OUI', '', 'MENU', 'CHOISIR', '', 'PASSER'],
    ['', '', 'SIGUE', 'VOLVER', 'NO', 'SI', '', 'MENU', 'ELEGIR', '', 'SALTAR'],
    ['', '', 'AVANTI', 'INDIETRO', 'NO', 'SI', '', 'MENU', 'SCEGLI', '', 'SALTA'],
]
# Story (l.bin 8 + language): 0 before level 1, 1..3 the ending pages.
STORY = ['THE BASE HAS\nFALLEN. GET\nTHROUGH ALL\nFIFTEEN LEVELS.', 'THE LAST DOOR\nIS OPEN.',
         'THE BASE IS\nFREE AGAIN.', 'THE END']
HELP = ('WALK WITH THE\nARROW KEYS.\nFIRE WITH 5\nOR FIRE.\nSTAR CHANGES\nTHE WEAPON.\nLEFT SOFT KEY:\nMENU. RIGHT\n'
        'SOFT KEY: MAP.\nKILL THE ENEMY\nAND FIND THE\nEXIT.')
INTRO = ('LEVEL %d\n\nOPEN THE DOOR\nAND REACH\nTHE EXIT.', 'LEVEL %d\n\nKILL THE ENEMY\nBEFORE YOU\nLEAVE.')
LOCKED = (2, 5, 6, 7, 9, 10, 11, 13)


def game_texts():
    """t.bin: dialog lines, the soft key 7, level intros 56..70, pause and map texts 80..84, HUD
    messages 85..102 (100 and 101 are also the loading texts)."""
    t = ['...'] * 103
    t[1] = 'THE DOOR\nIS OPEN.'
    t[2] = 'ENEMY DOWN.'
    t[7] = 'MENU'
    for level in range(1, 16):
        t[55 + level] = INTRO[level in LOCKED] % level
    t[80:85] = ['RESUME', 'BRIEFING', 'MAP', 'QUIT', 'QUIT TO\nTHE MENU?']
    t[85:92] = ['HEALTH', 'AMMO', 'WEAPON 1', 'WEAPON 2', 'WEAPON 3', 'WEAPON 4', 'WEAPON 5']
    t[100:103] = ['LOADING', 'GOING BACK', 'EXIT LOCKED']
    return t


def shorts(values):
    return struct.pack('>i', len(values)) + b''.join(struct.pack('>h', v) for v in values)


def sprite_tables():
    """a.bin. Sheet s is built from /a<s>.img. spriteData and sourceRects hold one region per
    picture; frameRows has one single-part row per picture; an animation is its frame count and
    the rows of its frames."""
    pictures = [  # (sheet and source file, x, y, w, h)
        (0, 0, 0, 12, 12),   # 0 player
        (1, 0, 0, 12, 12),   # 1 enemy
        (2, 0, 0, 10, 10),   # 2 object
        (3, 0, 0, 4, 4),     # 3 shot
        (3, 4, 0, 8, 8),     # 4 effect
        (4, 0, 0, 16, 16),   # 5 mover
        (4, 16, 0, 10, 10),  # 6 weapon icon
    ]
    sprite_data, layer_two, layer_one, frame_table = [], [], [], []
    for k, (sheet, x, y, w, h) in enumerate(pictures):
        sprite_data += [sheet, x << 8 | y, w << 8 | h]
        layer_two += [sheet, x << 8 | y, w << 8 | h]
        layer_one += [1, 0, 0, 3 * k, 0]
        frame_table += [0, 0, 0, 3 * k, 0]
    row = [5 * k for k in range(len(pictures))]
    seq = [0] * 776
    animations = {0: [row[0]] * 2, 4: [row[1]] * 2, 8: [row[2]], 12: [row[3]], 16: [row[4]] * 2,
                  493: [row[4]] * 3, 501: [row[4]] * 2, 552: [row[4]] * 2, 688: [row[5]], 765: [row[6]] * 10}
    for at, frames in animations.items():
        assert not any(seq[at:at + 1 + len(frames)])
        seq[at:at + 1 + len(frames)] = [len(frames)] + frames
    for at in (76, 80, 88, 92):  # effect animations by direction, read by GameEngine.playEffect()
        seq[at:at + 4] = [16] * 4
    return [shorts(sprite_data) + shorts(seq), shorts(layer_one) + shorts(frame_table) + shorts(layer_two)]


def u16(v):
    return struct.pack('>H', v & 0xffff)


def at(x, y):
    return bytes([x >> 4, y >> 4, (x & 15) << 4 | y & 15])


def level(n):
    """One m.bin record. Every level shares one plain layout on a 383x479 map: a wall across the
    middle with a door, opened by the area in front of it; an enemy and a weapon above; a mover,
    health and the exit below."""
    out = bytearray(b'\0')
    # Chains: 0 the door area (open door 0, dialog line 1, objective to point 1), 1 the enemy's
    # death (dialog line 2), 2 the exit (enter level n + 1).
    chains = [[(0, 0, 0), (2, 1, 0), (8, 1, 0)], [(2, 2, 0)], [(5, n + 1, 0)]]
    out.append(sum(len(c) for c in chains))
    for chain in chains:
        out.append(chain[0][0])
        for i, (kind, target, value) in enumerate(chain):
            out += u16(target) + u16(value)
            out.append(chain[i + 1][0] if i + 1 < len(chain) else 0xff)
    out += u16(383) + u16(479)
    out.append(1)
    for _ in range(5):
        out += u16(40) + u16(40)
    points = [(288, 220), (335, 435)]
    out.append(len(points))
    for x, y in points:
        out += u16(x) + u16(y)
    # 0 walls: size class << 8 | mode << 4 | count
    walls = [(0, 240, 3 << 8 | 0 << 4 | 4), (320, 240, 2 << 8 | 0 << 4 | 1), (367, 240, 0 << 8 | 0 << 4 | 1)]
    out.append(len(walls))
    for x, y, spec in walls:
        out += at(x, y) + u16(spec)
    out.append(0)  # 1 objects
    for layer in (-1, 0, 1, 2):  # 2 tiled images: tile | columns << 5 | rows << 10
        tiles = [(64, 64, 2 | 2 << 5 | 2 << 10)] if layer == 0 else []
        out.append(len(tiles))
        for x, y, spec in tiles:
            out += at(x, y) + u16(spec)
    out.append(1)  # 3 doors: size class << 8, horizontal
    out += at(256, 240) + u16(3 << 8)
    out.append(1)  # 4 enemies: type, facing, hp, waypoints, chain
    out += at(200, 120) + u16(0) + u16(2) + u16(30) + u16(0) + bytes([1])
    out.append(0)  # 5 blocking rectangles
    out.append(0)  # 6 regions
    out.append(2)  # 7 objects: type - 9 | draw list << 6 | no owner, chain: a weapon, health
    out += at(100, 180) + u16(2 | 1 << 6 | 15 << 8) + b'\xff'
    out += at(100, 400) + u16(0 | 1 << 6 | 15 << 8) + b'\xff'
    out.append(2)  # 8 areas: w, h, type, speed, enter, leave, on, two more chains
    out += at(256, 200) + u16(64) + u16(36) + u16(0) + u16(0) + u16(0) + u16(-1) + b'\1' + u16(-1) + u16(-1)
    out += at(300, 400) + u16(70) + u16(70) + u16(0) + u16(0) + u16(2) + u16(-1) + b'\1' + u16(-1) + u16(-1)
    out.append(0)  # 9
    out.append(0)  # 10 regions
    out.append(1)  # 11 movers: icon, speed, unused, on, path points
    out += at(40, 300) + u16(0) + u16(1) + u16(0) + b'\1' + u16(2) + u16(40) + u16(300) + u16(200) + u16(300)
    return bytes(out)


def main():
    files = {
        'l.bin': packed([text_table(['PRESS FIRE'] + LANGUAGES), font_tables(), text_table([HELP])]
                        + [text_table(m) for m in MENU] + [text_table(STORY)] * 5 + [text_table(s) for s in SOFT]),
        't.bin': packed([text_table(game_texts())] * 5),
        'a.bin': packed(sprite_tables()),
        'm.bin': packed([level(n) for n in range(1, 16)]),
        'f.png': png(len(GLYPHS) * GLYPH_ADVANCE, GLYPH_H, (255, 255, 255)),
        't.png': png(128, 16, (200, 40, 40)),
        '2.png': png(128, 24, (90, 20, 20)),
        'h.png': png(88, 18, (60, 60, 60)),
        'q.png': png(100, 60, (240, 200, 40)),
        'a0.img': img(12, 12, (40, 200, 40)),
        'a1.img': img(12, 12, (220, 40, 40)),
        'a2.img': img(10, 10, (240, 220, 40)),
        'a3.img': img(12, 8, (255, 255, 255)),
        'a4.img': img(26, 16, (120, 120, 220)),
        't01.img': img(32, 32, (30, 30, 40)),
        't02.img': img(16, 16, (90, 70, 40)),
    }
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()
