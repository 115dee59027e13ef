#!/usr/bin/env python3
"""Builds the stand-in for the guest Linux environment into APK asset files:
    python3 stubs/guest/build.py ASSETS_OUT NATIVE_DIR

ASSETS_OUT gets rootfs.pkg (a gzip'd ustar of rootfs/), tool/ (with NATIVE_DIR's *.so files in
tool/porter/native/), toolchain/, modes.json (asset path -> mode of the files that must be
executable) and build-id (a hash of all of them). The output depends only on the inputs; files that
did not change are left alone, and files no longer made are removed.
"""
import gzip
import hashlib
import io
import json
import os
import sys
import tarfile

HERE = os.path.dirname(os.path.abspath(__file__))
EXECUTABLE = {"usr/lib/aarch64-linux-gnu/ld-linux-aarch64.so.1", "usr/bin/python3.13", "toolchain/clang/bin/clang"}


def tree(top):
    """(path relative to top, bytes) of the files under top, sorted; caches and dot files left out."""
    out = []
    for dirpath, dirs, files in os.walk(top):
        dirs[:] = [d for d in dirs if d != "__pycache__" and not d.startswith(".")]
        for name in files:
            if not name.startswith(".") and not name.endswith(".pyc"):
                path = os.path.join(dirpath, name)
                out.append((os.path.relpath(path, top).replace(os.sep, "/"), open(path, "rb").read()))
    return sorted(out)


def rootfs_pkg(files):
    raw = io.BytesIO()
    with tarfile.open(fileobj=raw, mode="w", format=tarfile.USTAR_FORMAT) as tar:
        dirs = sorted({"/".join(p.split("/")[:i]) for p, _ in files for i in range(1, p.count("/") + 1)})
        for d in dirs:
            info = tarfile.TarInfo(d)
            info.type, info.mode = tarfile.DIRTYPE, 0o755
            tar.addfile(info)
        for path, data in files:
            info = tarfile.TarInfo(path)
            info.size, info.mode = len(data), 0o755 if path in EXECUTABLE else 0o644
            tar.addfile(info, io.BytesIO(data))
    out = io.BytesIO()
    with gzip.GzipFile(filename="", fileobj=out, mode="wb", mtime=0) as gz:
        gz.write(raw.getvalue())
    return out.getvalue()


def main(assets, native):
    if not os.path.isfile(os.path.join(native, "libdmplay.so")):
        sys.exit(f"build.py: {native}/libdmplay.so is missing: build the native stand-in (stubs/native/build.sh) first")
    outputs = {"rootfs.pkg": rootfs_pkg(tree(os.path.join(HERE, "rootfs")))}
    for top in ("tool", "toolchain"):
        outputs.update((f"{top}/{p}", data) for p, data in tree(os.path.join(HERE, top)))
    for name in sorted(os.listdir(native)):
        if name.endswith(".so"):
            outputs["tool/porter/native/" + name] = open(os.path.join(native, name), "rb").read()
    modes = {p: 0o755 for p in sorted(outputs) if p in EXECUTABLE}
    outputs["modes.json"] = (json.dumps(modes, indent=1, sort_keys=True) + "\n").encode()
    digest = hashlib.sha256()
    for p in sorted(outputs):
        digest.update(p.encode() + b"\0" + hashlib.sha256(outputs[p]).digest())
    outputs["build-id"] = (digest.hexdigest()[:32] + "\n").encode()

    for p, data in outputs.items():
        dest = os.path.join(assets, *p.split("/"))
        try:
            if open(dest, "rb").read() == data:
                continue
        except OSError:
            os.makedirs(os.path.dirname(dest), exist_ok=True)
        with open(dest, "wb") as f:
            f.write(data)
    for dirpath, dirs, files in os.walk(assets, topdown=False):
        for name in files:
            path = os.path.join(dirpath, name)
            if os.path.relpath(path, assets).replace(os.sep, "/") not in outputs:
                os.remove(path)
        if dirpath != assets and not os.listdir(dirpath):
            os.rmdir(dirpath)


if __name__ == "__main__":
    if len(sys.argv) != 3:
        sys.exit("usage: build.py ASSETS_OUT NATIVE_DIR")
    main(sys.argv[1], sys.argv[2])
