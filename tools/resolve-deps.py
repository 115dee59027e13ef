#!/usr/bin/env python3
"""Flattens the AndroidX/Compose dependency graph into pom.xml (run by hand when versions change).

Gradle-made POMs name AAR dependencies without <type>, so Maven cannot walk them itself. This
walks the POMs on Maven Central with Gradle's rule (the highest requested version wins, the
<dependencyManagement> constraints of the POMs in the graph included when that version is served)
and rewrites the block between the "BEGIN generated: deps" and "END generated: deps" markers of
pom.xml: one <dependency> per module, with its type and scope, and every transitive walk excluded.

  python3 tools/resolve-deps.py --compile g:a:v ... --test g:a:v ... [--pin g:a:v ...] [--provided g:a ...]
"""
import argparse, os, re, sys, urllib.request, urllib.error
import xml.etree.ElementTree as ET

CENTRAL = 'https://repo1.maven.org/maven2'
CACHE = os.path.expanduser('~/.cache/nx-poms')
NS = '{http://maven.apache.org/POM/4.0.0}'


def fetch(g, a, v, ext):
    path = f"{g.replace('.', '/')}/{a}/{v}/{a}-{v}.{ext}"
    local = os.path.join(CACHE, path)
    if os.path.exists(local):
        return open(local, 'rb').read() or None
    try:
        data = urllib.request.urlopen(f'{CENTRAL}/{path}', timeout=60).read() if ext == 'pom' else b'1'
    except urllib.error.HTTPError:
        data = b''
    if ext != 'pom' and data:
        try:
            urllib.request.urlopen(urllib.request.Request(f'{CENTRAL}/{path}', method='HEAD'), timeout=60)
        except urllib.error.HTTPError:
            data = b''
    os.makedirs(os.path.dirname(local), exist_ok=True)
    open(local, 'wb').write(data)
    return data or None


def vkey(v):
    parts = re.split(r'[.-]', v)
    return [(0, int(p), '') if p.isdigit() else (-1, 0, p) for p in parts] + [(0, 0, 'zz')]


def text(e, tag):
    x = e.find(NS + tag)
    return x.text.strip() if x is not None and x.text else None


def pom(g, a, v):
    data = fetch(g, a, v, 'pom')
    if not data:
        raise SystemExit(f'not served: {g}:{a}:{v}')
    root = ET.fromstring(data)
    props = {'project.version': v, 'project.groupId': g}
    p = root.find(NS + 'properties')
    if p is not None:
        for x in p:
            props[x.tag.replace(NS, '')] = (x.text or '').strip()

    def sub(s):
        return re.sub(r'\$\{([^}]+)\}', lambda m: props.get(m.group(1), m.group(0)), s) if s else s

    def deps(parent):
        out = []
        if parent is None:
            return out
        for d in parent.findall(NS + 'dependency'):
            out.append((sub(text(d, 'groupId')), sub(text(d, 'artifactId')), sub(text(d, 'version')),
                        text(d, 'scope') or 'compile', text(d, 'optional') == 'true', text(d, 'type')))
        return out
    dm = root.find(NS + 'dependencyManagement')
    return (text(root, 'packaging') or 'jar', deps(root.find(NS + 'dependencies')),
            deps(dm.find(NS + 'dependencies')) if dm is not None else [])


def resolve(roots, pins):
    want = {}        # (g, a) -> version
    scope = {}       # (g, a) -> 'compile' | 'test'
    for s, coords in roots:
        for c in coords:
            g, a, v = c.split(':')
            if vkey(v) > vkey(want.get((g, a), '0')):
                want[(g, a)] = v
            scope[(g, a)] = 'compile' if s == 'compile' or scope.get((g, a)) == 'compile' else 'test'
    pinned = {tuple(c.split(':')[:2]): c.split(':')[2] for c in pins}
    want.update(pinned)
    changed = True
    while changed:
        changed = False
        for (g, a), v in list(want.items()):
            if not fetch(g, a, v, 'pom'):
                continue        # not served: a higher request must replace it (checked below)
            _, ds, cons = pom(g, a, v)
            for kind, (dg, da, dv, dscope, opt, _) in [('dep', d) for d in ds] + [('con', c) for c in cons]:
                if dscope not in ('compile', 'runtime') or opt or not dv or '$' in dv:
                    continue
                dv = dv.strip('[]').split(',')[0]
                if kind == 'con' and ((dg, da) not in want or not fetch(dg, da, dv, 'pom')):
                    continue
                dv = pinned.get((dg, da), dv)
                if (dg, da) not in want or vkey(dv) > vkey(want[(dg, da)]):
                    want[(dg, da)] = dv
                    changed = True
                s = 'compile' if 'compile' in (scope[(g, a)], scope.get((dg, da))) else 'test'
                if kind == 'dep' and scope.get((dg, da)) != s:
                    scope[(dg, da)] = s
                    changed = True
    return want, scope


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument('--compile', nargs='*', default=[])
    ap.add_argument('--test', nargs='*', default=[])
    ap.add_argument('--pin', nargs='*', default=[])
    ap.add_argument('--provided', nargs='*', default=[], help='g:a compiled against, not run with')
    ap.add_argument('--pom', default='pom.xml')
    o = ap.parse_args()
    want, scope = resolve([('compile', o.compile), ('test', o.test)], o.pin)
    lines = []
    for (g, a), v in sorted(want.items()):
        packaging = pom(g, a, v)[0]
        ext = 'aar' if packaging == 'aar' else 'jar'
        if not fetch(g, a, v, ext):
            continue            # a POM-only module (a Kotlin-multiplatform root, a BOM)
        t = '<type>aar</type>' if ext == 'aar' else ''
        s = '<scope>test</scope>' if scope[(g, a)] == 'test' else ''
        s = '<scope>provided</scope>' if f'{g}:{a}' in o.provided else s
        lines.append(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
                     f'{t}{s}<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>')
    body = open(o.pom).read()
    begin, end = '<!-- BEGIN generated: deps -->', '<!-- END generated: deps -->'
    i, j = body.index(begin) + len(begin), body.index(end)
    open(o.pom, 'w').write(body[:i] + '\n' + '\n'.join(lines) + '\n    ' + body[j:])
    print(f'{len(lines)} dependencies written', file=sys.stderr)


if __name__ == '__main__':
    main()
