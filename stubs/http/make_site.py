#!/usr/bin/env python3
"""Makes the folder that stubs/http/server.py serves in place of the app's web servers, laid out by
the paths the app asks for (the server setting keeps each address's path and drops its host):
    python3 stubs/http/make_site.py OUT [--app-tag TAG]... [--profiles-tag TAG]
                                        [--cheats TID:BUILD]... [--mynx TID:BUILD]...

  nx2android/nx2androidX/releases/download/<TAG>/       an app release per --app-tag (default: this
  nx2android/nx2androidX/releases/notes/<TAG>.html      build's own version), with its notes
  releases/download/{v39,4.6}/<driver>.zip              every driver of the catalog (meta.json + .so)
  example-user/example-app/releases/download/<TAG>/nx2a-profiles-r1.zip
                                                        the profiles package profiles.json names
  gh/HamletDuFromage/switch-cheats-db@master/cheats/<TID>.json        a cheat sheet per --cheats
  gh/Arch9SK7/MyNXCheats@master/titles/<TID>/cheats/<BUILD>.txt        a cheat file per --mynx,
  v1/packages/gh/Arch9SK7/MyNXCheats@master -> that library's folder  listed by ?structure=flat

Prints {"profiles": {"name": ..., "sha256": ...}} for the package it made.
"""
import argparse
import hashlib
import io
import json
import os
import re
import sys
import tempfile
import zipfile

HERE = os.path.dirname(os.path.abspath(__file__))
sys.dont_write_bytecode = True
sys.path.insert(0, os.path.join(HERE, "..", "driver"))
import build as driver  # noqa: E402  (stubs/driver/build.py)

APP = "nx2android/nx2androidX"
DRIVERS = [  # (folder, file, name in meta.json), as the app's driver catalog lists them
    ("v39", "Turnip_Gen8_V39.zip", "Turnip Gen8 V39"),
    ("4.6", "Turnip-710-720-722-v4.6-sw.zip", "710 720 & 722 v4.6-sw"),
    ("4.6", "Turnip-710-720-722-v4.6.zip", "710 720 & 722 v4.6"),
    ("v39", "Turnip_v27.0.0-R2.zip", "Turnip 27.0.0-R2"),
    ("v39", "Turnip_v27.0.0-R2-Oneui.zip", "Turnip 27.0.0-R2-Oneui"),
]
PROFILES = "example-user/example-app"
CHEATS_DB = "gh/HamletDuFromage/switch-cheats-db@master/cheats"
MYNX = "gh/Arch9SK7/MyNXCheats@master"
CHEAT = "04000000 00100000 0000270F\n"


def put(out, path, data):
    dest = os.path.join(out, *path.split("/"))
    os.makedirs(os.path.dirname(dest), exist_ok=True)
    with open(dest, "wb") as f:
        f.write(data.encode() if isinstance(data, str) else data)


def zipped(entries, method=zipfile.ZIP_DEFLATED):
    raw = io.BytesIO()
    with zipfile.ZipFile(raw, "w", method) as z:
        for name, data in entries:
            z.writestr(zipfile.ZipInfo(name, (1980, 1, 1, 0, 0, 0)), data)
    return raw.getvalue()


def own_version():
    manifest = open(os.path.join(HERE, "..", "..", "src", "main", "AndroidManifest.xml")).read()
    return re.search(r'android:versionName="([^"]+)"', manifest).group(1)


def title_build(text):
    tid, _, build = text.partition(":")
    if not (re.fullmatch(r"[0-9A-Fa-f]{16}", tid) and re.fullmatch(r"[0-9A-Fa-f]{16}", build)):
        raise argparse.ArgumentTypeError(f"{text}: want TITLEID:BUILDID, 16 hex digits each")
    return tid.upper(), build.upper()


def main():
    p = argparse.ArgumentParser()
    p.add_argument("out")
    p.add_argument("--app-tag", action="append")
    p.add_argument("--profiles-tag", default="v" + own_version())
    p.add_argument("--cheats", action="append", type=title_build, default=[])
    p.add_argument("--mynx", action="append", type=title_build, default=[])
    a = p.parse_args()

    for tag in a.app_tag or ["v" + own_version()]:
        put(a.out, f"{APP}/releases/download/{tag}/nx2androidX-{tag}.apk", f"stand-in package {tag}\n")
        put(a.out, f"{APP}/releases/notes/{tag}.html", f"<p>Release {tag}: <b>made for tests</b>.</p>\n")

    with tempfile.TemporaryDirectory() as work:
        library = driver.build_library(work)
    for folder, name, meta_name in DRIVERS:
        put(a.out, f"releases/download/{folder}/{name}", driver.driver_zip(meta_name, "", library))

    # The package src/main/assets/profiles.json names (stored entries, so its sha256 is the same
    # on every machine).
    package = "nx2a-profiles-r1.zip"
    data = zipped([("manifest.json", '{"revision": 1}\n'), ("0100000000010000/android.tsv", "status\tok\n"),
                   ("0100000000020000/android.tsv", "status\texperimental\n")], zipfile.ZIP_STORED)
    put(a.out, f"{PROFILES}/releases/download/{a.profiles_tag}/{package}", data)

    for tid, build in a.cheats:
        sheet = {build: {"[Stand-in cheat]": "[Stand-in cheat]\n" + CHEAT},
                 "attribution": {"stand-in": "made by make_site.py"}}
        put(a.out, f"{CHEATS_DB}/{tid}.json", json.dumps(sheet, indent=1))
    for tid, build in a.mynx:
        put(a.out, f"{MYNX}/titles/{tid}/cheats/{build}.txt", "[Stand-in cheat]\n" + CHEAT)
    link = os.path.join(a.out, "v1", "packages", *MYNX.split("/"))
    if a.mynx and not os.path.islink(link):
        os.makedirs(os.path.dirname(link), exist_ok=True)
        os.symlink(os.path.join(os.path.abspath(a.out), *MYNX.split("/")), link)

    print(json.dumps({"profiles": {"name": package, "sha256": hashlib.sha256(data).hexdigest()}}))


if __name__ == "__main__":
    main()
