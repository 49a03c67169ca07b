#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: pins every resource that res/ defines to the id that the
committed R class gives it, and declares the ids that only layouts create (@+id/...).
Run it after adding or removing a resource: python3 tools/public_xml.py"""
import os, re

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
RES = os.path.join(ROOT, 'src/main/res')
R_JAVA = os.path.join(ROOT, 'src/main/java/uk/co/sysatro/picjokerfree/R.java')
OUT = os.path.join(RES, 'values', 'public.xml')

ids, cls = {}, None
for line in open(R_JAVA):
    m = re.search(r'class (\w+) \{', line)
    if m:
        cls = m.group(1)
        continue
    m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+);', line)
    if m and cls != 'styleable':
        ids[(cls, m.group(1))] = m.group(2)

defined, made_ids = set(), set()
for d in sorted(os.listdir(RES)):
    kind = d.split('-')[0]
    for f in sorted(os.listdir(os.path.join(RES, d))):
        path = os.path.join(RES, d, f)
        if path == OUT:
            continue
        text = open(path, encoding='utf-8', errors='replace').read() if f.endswith('.xml') else ''
        made_ids.update(re.findall(r'@\+id/(\w+)', text))
        if kind != 'values':
            defined.add((kind, f.split('.')[0]))
            continue
        for tag, name in re.findall(r'<(string|color|dimen|bool|integer|style|attr|string-array|integer-array|array|drawable)\s[^>]*name="([\w.]+)"', text):
            defined.add(({'string-array': 'array', 'integer-array': 'array'}.get(tag, tag), name.replace('.', '_')))
        for kind2, name in re.findall(r'<item\s[^>]*type="(\w+)"[^>]*name="(\w+)"', text) + \
                [(k, n) for n, k in re.findall(r'<item\s[^>]*name="(\w+)"[^>]*type="(\w+)"', text)]:
            defined.add((kind2, name))

lines = ['<?xml version="1.0" encoding="utf-8"?>', '<!-- Written by tools/public_xml.py: the ids of the committed R classes. -->', '<resources>']
for name in sorted(made_ids - {n for k, n in defined if k == 'id'}):
    lines.append('    <item type="id" name="%s"/>' % name)
    defined.add(('id', name))
for kind, name in sorted(defined):
    if (kind, name) in ids:
        lines.append('    <public type="%s" name="%s" id="%s"/>' % (kind, name, ids[(kind, name)]))
lines.append('</resources>')
os.makedirs(os.path.dirname(OUT), exist_ok=True)
open(OUT, 'w').write('\n'.join(lines) + '\n')
