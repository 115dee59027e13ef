"""Stand-in for the guest environment's porting tool ("porter"), run as `python -m porter`:
  port GAME -k KEYS [--progress json] --app [--touch] [--fps60] [--experimental] [--alias-headroom N]
       [--shared-font F] [--firmware DIR] [--mt-replay] [--language-preferred TAG] [--no-lsfg]
  inspect GAME --json [-k KEYS]
  doctor [--json] [-k KEYS]
  profiles import ZIP
  rebuild-runtime PACK [--progress json] [--no-lsfg] [--allow-profile-drift]
A bad input ends with a "[RED] reason" line and exit code 1 (2 for bad arguments).

A profiles package is a zip of <16 hex title id>/android.tsv files (key<TAB>value lines with a
"status" key), optionally under one top folder, with an optional top-level manifest.json
{"revision": n}. It is imported into <NX2A_HOME>/profiles.
"""
import argparse
import hashlib
import json
import os
import re
import shutil
import sys
import zipfile

from .game import BadInput, base_game, check_keys, native_missing, parse_tsv, profile, related
from .pack import Out, port, rebuild_runtime


def doctor(a):
    rows = []

    def row(name, ok, detail, fix="", required=True):
        rows.append({"name": name, "ok": ok, "required": required, "detail": detail, "fix": "" if ok else fix})

    row("python", sys.version_info >= (3, 9), "Python " + sys.version.split()[0], "the guest Python is too old")
    missing = []
    for mod in ("lz4.block", "capstone"):
        try:
            __import__(mod)
        except ImportError:
            missing.append(mod)
    row("modules", not missing, "missing: " + ", ".join(missing) if missing else "lz4, capstone",
        "prepare the environment again")
    ok, detail = check_keys(a.keys or "")
    row("prod.keys", ok, detail, "choose your console's prod.keys")
    home = os.environ.get("NX2A_HOME") or os.getcwd()
    free = shutil.disk_usage(home).free if os.path.isdir(home) else 0
    row("storage", free >= 1 << 30, f"{free // (1 << 20)} MB free", "free at least 1 GB")
    work = os.environ.get("NX2A_WORK", "")
    try:
        os.makedirs(work, exist_ok=True)
        writable = os.access(work, os.W_OK)
    except OSError:
        writable = False
    row("work", writable, work or "NX2A_WORK is not set", "the work folder must be writable")
    lost = native_missing()
    row("runtime", not lost, "missing: " + ", ".join(lost) if lost else "libdmplay.so and 4 hooks",
        "reinstall the app")
    try:
        m = json.load(open(os.path.join(home, "profiles", "manifest.json")))
        row("profiles", True, f"{m.get('count', 0)} profiles, revision {m.get('revision', 0)}", required=False)
    except (OSError, ValueError):
        row("profiles", False, "no profiles package imported", "import a profiles package", required=False)
    adb = shutil.which("adb")
    row("adb", adb is not None, adb or "adb is not on PATH", "install adb", required=False)
    if a.json:
        print(json.dumps(rows, indent=1))
    else:
        for r in rows:
            print(f"{r['name']}={'ok' if r['ok'] else 'fail'} {r['detail']}")
    return 0 if all(r["ok"] or not r["required"] for r in rows) else 1


def inspect(a):
    try:
        game = base_game(a.game)
        updates, dlc = related(game)
    except BadInput as e:
        print(json.dumps({"error": str(e)}))
        return 1
    path, prof, _ = profile(game.title_id)
    status = prof.get("status", "")
    info = {
        "title_id": game.title_id, "name": game.name, "profile": path,
        "supported": bool(status), "experimental": status == "experimental",
        "reason": "" if status else prof.get("reason") or f"no profile with an Android status for {game.title_id}",
        "base": prof.get("base", ""), "pack": prof.get("pack", ""),
        "updates": [{"version": u.display or str(u.version), "file": os.path.basename(u.path),
                     "folder": os.path.dirname(u.path)} for u in updates],
        "dlc": [{"version": str(d.version), "file": os.path.basename(d.path), "folder": os.path.dirname(d.path)}
                for d in dlc],
    }
    if status:
        info["android"] = {"status": status}
    print(json.dumps(info, ensure_ascii=False) if a.json else "\n".join(f"{k}: {v}" for k, v in info.items()))
    return 0


def import_profiles(a):
    home = os.environ.get("NX2A_HOME")
    if not home:
        raise BadInput("NX2A_HOME is not set")
    try:
        data = open(a.zip, "rb").read()
        z = zipfile.ZipFile(a.zip)
    except OSError as e:
        raise BadInput(f"{a.zip} cannot be read: {e.strerror}")
    except zipfile.BadZipFile:
        raise BadInput(f"{a.zip} is not a zip file")
    titles, revision = {}, 0
    with z:
        for info in z.infolist():
            parts = info.filename.split("/")
            if info.filename.startswith("/") or ".." in parts:
                raise BadInput(f"{info.filename}: a path outside the package")
            if info.filename == "manifest.json":
                try:
                    revision = int(json.loads(z.read(info))["revision"])
                except (ValueError, KeyError, TypeError):
                    raise BadInput("manifest.json has no numeric revision")
            m = re.fullmatch(r"(?:[^/]+/)?([0-9A-Fa-f]{16})/android\.tsv", info.filename)
            if m:
                try:
                    fields = parse_tsv(z.read(info).decode("utf-8"))
                except UnicodeDecodeError:
                    raise BadInput(f"{info.filename} is not UTF-8 text")
                if "status" not in fields:
                    raise BadInput(f"{info.filename} has no status line")
                titles[m.group(1).upper()] = z.read(info)
    if not titles:
        raise BadInput(f"{a.zip} holds no <title id>/android.tsv profiles")
    dest = os.path.join(home, "profiles")
    new, old = dest + ".new", dest + ".old"
    shutil.rmtree(new, ignore_errors=True)
    for tid, tsv in titles.items():
        os.makedirs(os.path.join(new, tid))
        with open(os.path.join(new, tid, "android.tsv"), "wb") as f:
            f.write(tsv)
    with open(os.path.join(new, "manifest.json"), "w") as f:
        json.dump({"count": len(titles), "revision": revision, "sha256": hashlib.sha256(data).hexdigest()}, f)
    shutil.rmtree(old, ignore_errors=True)
    if os.path.isdir(dest):
        os.rename(dest, old)
    os.rename(new, dest)
    shutil.rmtree(old, ignore_errors=True)
    print(f"imported {len(titles)} profiles, revision {revision}")
    return 0


def main(argv):
    p = argparse.ArgumentParser(prog="porter")
    sub = p.add_subparsers(dest="cmd", required=True)
    s = sub.add_parser("port")
    s.add_argument("game")
    s.add_argument("-k", dest="keys", required=True)
    s.add_argument("--progress", choices=["json", "text"], default="text")
    for flag in ("--app", "--touch", "--fps60", "--experimental", "--mt-replay", "--no-lsfg"):
        s.add_argument(flag, action="store_true")
    s.add_argument("--alias-headroom", type=int)
    s.add_argument("--shared-font")
    s.add_argument("--firmware")
    s.add_argument("--language-preferred")
    s = sub.add_parser("inspect")
    s.add_argument("game")
    s.add_argument("--json", action="store_true")
    s.add_argument("-k", dest="keys")
    s = sub.add_parser("doctor")
    s.add_argument("--json", action="store_true")
    s.add_argument("-k", dest="keys")
    s = sub.add_parser("profiles")
    s.add_argument("action", choices=["import"])
    s.add_argument("zip")
    s = sub.add_parser("rebuild-runtime")
    s.add_argument("pack")
    s.add_argument("--progress", choices=["json", "text"], default="text")
    s.add_argument("--no-lsfg", action="store_true")
    s.add_argument("--allow-profile-drift", action="store_true")
    a = p.parse_args(argv)
    if a.cmd == "doctor":
        return doctor(a)
    if a.cmd == "inspect":
        return inspect(a)
    out = Out(getattr(a, "progress", "") == "json")
    try:
        if a.cmd == "profiles":
            return import_profiles(a)
        (port if a.cmd == "port" else rebuild_runtime)(a, out)
        return 0
    except (BadInput, OSError) as e:
        out.say(f"[RED] {e}")
        return 1


sys.exit(main(sys.argv[1:]))
