#!/usr/bin/env python3
"""Android resources without the Android Gradle plugin (run by Maven in generate-sources).

Merges the app manifest with those of the AARs, stages the AARs' res/ folders for aapt1, keeps
the ids of the committed R.java through a public.xml, runs aapt, copies the R classes of the AAR
packages into --r-out and writes the test_config.properties Robolectric loads.
"""
import argparse, glob, hashlib, os, re, shutil, subprocess, sys
import xml.etree.ElementTree as ET

ANDROID = 'http://schemas.android.com/apk/res/android'
TOOLS = 'http://schemas.android.com/tools'
A = '{%s}' % ANDROID
ET.register_namespace('android', ANDROID)
ET.register_namespace('tools', TOOLS)
COMPONENTS = ('activity', 'activity-alias', 'provider', 'service', 'receiver', 'meta-data', 'uses-library')


def files_under(d):
    for root, _, names in os.walk(d):
        for n in names:
            yield os.path.join(root, n)


def signature(paths):
    h = hashlib.sha256()
    for p in paths:
        for f in sorted(files_under(p)) if os.path.isdir(p) else [p]:
            if os.path.exists(f):
                st = os.stat(f)
                h.update(f'{f} {st.st_size} {st.st_mtime_ns}\n'.encode())
    return h.hexdigest()


def drop_tools(e):
    for k in [k for k in e.attrib if k.startswith('{%s}' % TOOLS)]:
        del e.attrib[k]
    for c in e:
        drop_tools(c)


def merge_manifest(app, aars, out):
    tree = ET.parse(app)
    root = tree.getroot()
    pkg = root.get('package')
    appl = root.find('application')
    names = {c.get(A + 'name') for c in appl}
    perms = {c.get(A + 'name') for c in root.findall('uses-permission')}
    for d in aars:
        m = ET.parse(os.path.join(d, 'AndroidManifest.xml')).getroot()
        lib = m.get('package')
        for p in m.findall('uses-permission'):
            if p.get(A + 'name') not in perms:
                perms.add(p.get(A + 'name'))
                root.insert(0, p)
        la = m.find('application')
        for c in (la if la is not None else []):
            n = c.get(A + 'name') or ''
            if n.startswith('.'):
                c.set(A + 'name', lib + n)
            if c.tag not in COMPONENTS:
                continue
            same = [x for x in appl if x.tag == c.tag and x.get(A + 'name') == c.get(A + 'name')]
            if same:   # one component declared by several libraries gets all their meta-data
                have = {x.get(A + 'name') for x in same[0]}
                same[0].extend(x for x in c if x.get(A + 'name') not in have)
            else:
                names.add(c.get(A + 'name'))
                appl.append(c)
    drop_tools(root)
    text = ET.tostring(root, encoding='unicode').replace('${applicationId}', pkg)
    os.makedirs(os.path.dirname(out), exist_ok=True)
    open(out, 'w').write('<?xml version="1.0" encoding="utf-8"?>\n' + text)
    return pkg


def stage_res(src, dst, drop_attrs):
    """Copies an AAR's res/ with the two rewrites aapt1 needs."""
    for f in files_under(src):
        rel = os.path.relpath(f, src)
        t = os.path.join(dst, rel)
        os.makedirs(os.path.dirname(t), exist_ok=True)
        if f.endswith('.xml'):
            s = open(f, encoding='utf-8').read()
            s = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', s)
            for a in drop_attrs:
                s = re.sub(r'\s+android:%s="[^"]*"' % a, '', s)
                s = re.sub(r'\s*<item name="android:%s">[^<]*</item>' % a, '', s)
                s = re.sub(r'\s*<attr [^>]*name="android:%s"[^>]*/>' % a, '', s)
            open(t, 'w', encoding='utf-8').write(s)
        else:
            shutil.copyfile(f, t)


def read_r(path):
    """{(type, name): id} of an R.java."""
    ids, t = {}, None
    for line in open(path, encoding='utf-8'):
        m = re.search(r'static final class (\w+)', line)
        if m:
            t = m.group(1)
        m = re.search(r'static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);', line)
        if m and t:
            ids[(t, m.group(1))] = int(m.group(2), 0)
    return ids


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument('--manifest', required=True)
    ap.add_argument('--res', required=True)
    ap.add_argument('--assets', action='append', default=[])
    ap.add_argument('--aar-dir', required=True)
    ap.add_argument('--framework', required=True)
    ap.add_argument('--out', required=True)
    ap.add_argument('--r-out', required=True)
    ap.add_argument('--test-config', required=True)
    ap.add_argument('--pin-r', required=True)
    ap.add_argument('--keep-r', action='append', default=[])
    ap.add_argument('--drop-android-attrs', default='lStar')
    o = ap.parse_args()

    aars = sorted(d for d in glob.glob(os.path.join(o.aar_dir, '*')) if os.path.exists(os.path.join(d, 'AndroidManifest.xml')))
    stamp = os.path.join(o.out, '.stamp')
    sig = signature([o.manifest, o.res, o.framework, o.pin_r, __file__, *o.assets, *aars])
    if os.path.exists(stamp) and open(stamp).read() == sig and os.path.exists(o.test_config):
        return
    shutil.rmtree(o.out, ignore_errors=True)
    shutil.rmtree(o.r_out, ignore_errors=True)
    merged = os.path.join(o.out, 'AndroidManifest.xml')
    pkg = merge_manifest(o.manifest, aars, merged)

    # Committed ids: a public.xml read before every other resource folder.
    pinned = read_r(o.pin_r)
    pub = os.path.join(o.out, 'public-res', 'values')
    os.makedirs(pub)
    with open(os.path.join(pub, 'public.xml'), 'w') as f:
        f.write('<resources>\n')
        for (t, n), i in sorted(pinned.items(), key=lambda x: x[1]):
            f.write(f'  <public type="{t}" name="{n}" id="0x{i:08x}"/>\n')
        f.write('</resources>\n')

    res_dirs, extra = [os.path.join(o.out, 'public-res'), o.res], []
    for d in aars:
        lib = ET.parse(os.path.join(d, 'AndroidManifest.xml')).getroot().get('package')
        if os.path.isdir(os.path.join(d, 'res')):
            staged = os.path.join(o.out, 'aar-res', os.path.basename(d))
            stage_res(os.path.join(d, 'res'), staged, o.drop_android_attrs.split(','))
            res_dirs.append(staged)
        rtxt = os.path.join(d, 'R.txt')
        if os.path.exists(rtxt) and os.path.getsize(rtxt) and lib not in extra and lib != pkg:
            extra.append(lib)

    assets = os.path.join(o.out, 'assets')
    for src in o.assets:
        for f in files_under(src) if os.path.isdir(src) else []:
            t = os.path.join(assets, os.path.relpath(f, src))
            os.makedirs(os.path.dirname(t), exist_ok=True)
            shutil.copy2(f, t)

    gen = os.path.join(o.out, 'r')
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id', '-M', merged,
           '-I', o.framework, '-F', os.path.join(o.out, 'resources.ap_'), '-J', gen]
    for d in res_dirs:
        cmd += ['-S', d]
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    if extra:
        cmd += ['--extra-packages', ':'.join(extra)]
    subprocess.run(cmd, check=True)

    # The app's R.java is committed: aapt's table must give every committed id its value.
    made = read_r(os.path.join(gen, *pkg.split('.'), 'R.java'))
    wrong = [f'{t}/{n}: committed 0x{i:08x}, aapt 0x{made.get((t, n), 0):08x}' for (t, n), i in pinned.items() if made.get((t, n)) != i]
    if wrong:
        sys.exit('resource ids differ from the committed R.java:\n  ' + '\n  '.join(wrong[:20]))
    skip = {pkg, *o.keep_r}
    for f in files_under(gen):
        p = os.path.relpath(os.path.dirname(f), gen).replace(os.sep, '.')
        if p not in skip:
            t = os.path.join(o.r_out, os.path.relpath(f, gen))
            os.makedirs(os.path.dirname(t), exist_ok=True)
            shutil.copyfile(f, t)

    os.makedirs(os.path.dirname(o.test_config), exist_ok=True)
    with open(o.test_config, 'w') as f:
        f.write(f'android_merged_manifest={os.path.abspath(merged)}\n')
        f.write(f'android_resource_apk={os.path.abspath(os.path.join(o.out, "resources.ap_"))}\n')
        f.write(f'android_custom_package={pkg}\n')
    open(stamp, 'w').write(sig)


if __name__ == '__main__':
    main()
