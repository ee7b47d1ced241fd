#!/usr/bin/env python3
"""Writes res/values/ids.xml and res/values/public.xml from the given fema/time/R.java.

Every resource that res/ ships is pinned to the id that the given R assigns to its name, so that the
ids aapt packs are the ones the code was compiled with. A shipped name that R lacks is an error.
Run from the project's root (the build runs it before aapt).
"""
import glob, os, re, sys
import xml.etree.ElementTree as ET

r = {}
kind = None
for line in open('src/main/java/fema/time/R.java'):
    m = re.match(r'\s*public static final class (\w+)', line)
    if m:
        kind = m.group(1)
    m = re.match(r'\s*public static final int (\w+)=(0x[0-9a-f]+);', line)
    if m and kind != 'styleable':
        r[(kind, m.group(1))] = m.group(2)

ids = sorted(n for k, n in r if k == 'id')
with open('res/values/ids.xml', 'w') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by tools/public_xml.py: every id of the given R. -->\n<resources>\n')
    f.writelines('    <item type="id" name="%s"/>\n' % n for n in ids)
    f.write('</resources>\n')

VALUE_TYPES = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'bool': 'bool', 'integer': 'integer',
               'array': 'array', 'string-array': 'array', 'integer-array': 'array', 'plurals': 'plurals',
               'style': 'style', 'attr': 'attr'}
shipped = set()
for path in glob.glob('res/*/*'):
    folder = os.path.basename(os.path.dirname(path)).split('-')[0]
    name = os.path.basename(path)
    if folder != 'values':
        shipped.add((folder, name.split('.')[0]))
    elif name != 'public.xml':
        for el in ET.parse(path).getroot():
            if el.tag == 'declare-styleable':
                shipped.update(('attr', a.get('name')) for a in el if a.tag == 'attr' and not a.get('name').startswith('android:'))
            elif el.tag == 'item':
                shipped.add((el.get('type'), el.get('name')))
            elif el.tag in VALUE_TYPES:
                shipped.add((VALUE_TYPES[el.tag], el.get('name').replace('.', '_')))

missing = sorted(s for s in shipped if s not in r)
if missing:
    sys.exit('public_xml: names the given R does not hold: %s' % ', '.join('%s/%s' % s for s in missing))
with open('res/values/public.xml', 'w') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Written by tools/public_xml.py from the given R. -->\n<resources>\n')
    for k, n in sorted(shipped):
        f.write('    <public type="%s" name="%s" id="%s"/>\n' % (k, n, r[(k, n)]))
    f.write('</resources>\n')
