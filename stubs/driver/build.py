#!/usr/bin/env python3
"""Builds the stand-in for the shipped GPU driver, the asset drivers/Turnip_Gen8_V39.zip:
    python3 stubs/driver/build.py ASSETS_OUT WORK_DIR

The zip holds what Drivers.unpack reads: meta.json (name, driverVersion, vendor, libraryName) and the
library it names, here a tiny .so built with gcc from driver.c into WORK_DIR. driver_zip() is also
used by stubs/http/make_site.py for the drivers it serves.
"""
import io
import json
import os
import subprocess
import sys
import zipfile

HERE = os.path.dirname(os.path.abspath(__file__))
LIBRARY = "libvulkan_stub.so"


def build_library(work):
    """Compiles driver.c into WORK/LIBRARY unless that is already newer; returns its bytes."""
    out = os.path.join(work, LIBRARY)
    src = os.path.join(HERE, "driver.c")
    if not (os.path.isfile(out) and os.path.getmtime(out) > os.path.getmtime(src)):
        os.makedirs(work, exist_ok=True)
        subprocess.run(["gcc", "-shared", "-fPIC", "-O2", "-o", out, src], check=True)
    return open(out, "rb").read()


def driver_zip(name, version, library):
    """A driver archive: meta.json naming the library, and the library; fixed dates, so the bytes
    depend only on the inputs."""
    meta = {"schemaVersion": 1, "name": name, "driverVersion": version, "vendor": "stand-in",
            "libraryName": LIBRARY}
    raw = io.BytesIO()
    with zipfile.ZipFile(raw, "w", zipfile.ZIP_DEFLATED) as z:
        for entry, data in (("meta.json", json.dumps(meta, indent=1).encode()), (LIBRARY, library)):
            z.writestr(zipfile.ZipInfo(entry, (1980, 1, 1, 0, 0, 0)), data)
    return raw.getvalue()


def main(assets, work):
    data = driver_zip("Turnip Gen8 V39", "", build_library(work))
    dest = os.path.join(assets, "drivers", "Turnip_Gen8_V39.zip")
    if os.path.isfile(dest) and open(dest, "rb").read() == data:
        return
    os.makedirs(os.path.dirname(dest), exist_ok=True)
    with open(dest, "wb") as f:
        f.write(data)


if __name__ == "__main__":
    if len(sys.argv) != 3:
        sys.exit("usage: build.py ASSETS_OUT WORK_DIR")
    main(sys.argv[1], sys.argv[2])
