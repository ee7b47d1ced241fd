#!/usr/bin/env python3
"""Writes plain placeholder art: a small PNG that is one solid shape in one colour.

    python3 tools/png.py res/drawable/NAME.png RRGGBB [SIZE] [circle]
"""
import struct, sys, zlib

path, colour = sys.argv[1], sys.argv[2]
size = int(sys.argv[3]) if len(sys.argv) > 3 else 48
circle = 'circle' in sys.argv[4:]
rgb = bytes.fromhex(colour)
rows = b''
for y in range(size):
    row = b'\0'
    for x in range(size):
        inside = not circle or (x - size / 2 + .5) ** 2 + (y - size / 2 + .5) ** 2 <= (size / 2) ** 2
        row += rgb + (b'\xff' if inside else b'\0')
    rows += row


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


with open(path, 'wb') as f:
    f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))
