#!/usr/bin/env python3
"""Writes plain placeholder art: a small PNG that is one solid shape in one colour.

    python3 tools/png.py res/drawable/NAME.png RRGGBB [SIZE or WIDTHxHEIGHT] [circle]
"""
import struct, sys, zlib

path, colour = sys.argv[1], sys.argv[2]
size = (sys.argv[3] if len(sys.argv) > 3 else '48').split('x')
width, height = int(size[0]), int(size[-1])
circle = 'circle' in sys.argv[4:]
rgb = bytes.fromhex(colour)
rows = b''
for y in range(height):
    row = b'\0'
    for x in range(width):
        inside = not circle or ((x + .5) / width * 2 - 1) ** 2 + ((y + .5) / height * 2 - 1) ** 2 <= 1
        row += rgb + (b'\xff' if inside else b'\0')
    rows += row


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


with open(path, 'wb') as f:
    f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))
