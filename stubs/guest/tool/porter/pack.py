"""Stand-in for the guest environment's porting tool ("porter"): `port` makes a pack from a game
file, `rebuild-runtime` places a pack's runtime under NX2A_RUNTIMES.

A pack is the folder <ports>/<name>-data (NX2A_PACK_DIR, else <files>/ports): nx2a-data.json,
host/libdmplay.so, drivers/ (the four hooks), icon.png, env.txt, languages.txt, drivers.txt,
mods/main.fixups.tsv (a "# ... BUILD_ID <hex>" line), saves/ (kept from an earlier pack of the same
folder) and fonts/ (a shared font). The RomFS goes to <work>/<TID>_build/romfs and the log to
<work>/<TID>_build/logs/port.log. It is made as <name>-data.partial and renamed when complete.
"""
import json
import os
import re
import shutil
import time

from .game import HOOKS, LANGUAGES, NATIVE, BadInput, base_game, check_keys, native_missing, profile, related


class Out:
    """Events as NDJSON lines (--progress json) or plain lines, copied to a log once one is set."""

    def __init__(self, json_mode):
        self.json, self.lines, self.log = json_mode, [], None

    def set_log(self, path):
        os.makedirs(os.path.dirname(path), exist_ok=True)
        self.log = open(path, "w", encoding="utf-8")
        self.log.write("".join(self.lines))
        self.log.flush()

    def ev(self, text, **event):
        event.setdefault("msg", text)
        print(json.dumps(event, ensure_ascii=False) if self.json else text, flush=True)
        line = time.strftime("%H:%M:%S ") + text + "\n"
        self.lines.append(line)
        if self.log:
            self.log.write(line)
            self.log.flush()

    def say(self, msg):
        self.ev(msg, ev="say", msg=msg)

    def stage(self, k, n, name):
        self.ev(f"[{k}/{n}] {name}", ev="stage", k=k, n=n, name=name)

    def progress(self, frac, name, step="", note=""):
        self.ev(f"  {int(frac * 100)}% {step} {note}".rstrip(), ev="progress", frac=round(frac, 4), name=name, step=step, note=note)

    def result(self, data):
        self.ev(f"result: {data}", ev="result", apk="", data=data, package="")


def _api_revision():
    try:
        return int(os.environ["NX2A_PLAYER_API_REVISION"])
    except (KeyError, ValueError):
        raise BadInput("NX2A_PLAYER_API_REVISION is not set to a number")


def _place(src, dest):
    """Copies src to dest through dest.part, so dest is never half written."""
    os.makedirs(os.path.dirname(dest), exist_ok=True)
    shutil.copyfile(src, dest + ".part")
    os.replace(dest + ".part", dest)


def _write_json(path, obj):
    with open(path + ".part", "w", encoding="utf-8") as f:
        json.dump(obj, f, indent=2, ensure_ascii=False)
    os.replace(path + ".part", path)


def _pick_language(tags, want):
    if not tags or not want:
        return tags[0] if tags else ""
    w = {"zh-cn": "zh-hans", "zh-sg": "zh-hans", "zh-tw": "zh-hant", "zh-hk": "zh-hant"}.get(want.lower(), want.lower())
    for match in (lambda t: t.lower() == w, lambda t: t.lower().split("-")[0] == w.split("-")[0]):
        for t in tags:
            if match(t):
                return t
    return tags[0]


def port(a, out):
    ok, detail = check_keys(a.keys)
    if not ok:
        raise BadInput(f"the keys file is not usable: {detail}")
    if not a.app:
        raise BadInput("this porter makes app packs only: pass --app")
    if a.shared_font and not os.path.isfile(a.shared_font):
        raise BadInput(f"the shared font {a.shared_font} does not exist")
    if a.firmware and not os.path.isdir(a.firmware):
        raise BadInput(f"the firmware folder {a.firmware} does not exist")
    if native_missing():
        raise BadInput("the runtime libraries are missing: " + ", ".join(native_missing()))
    home, work = os.environ.get("NX2A_HOME"), os.environ.get("NX2A_WORK")
    if not home or not work:
        raise BadInput("NX2A_HOME and NX2A_WORK must be set")
    revision, n = _api_revision(), 4

    out.stage(1, n, "Reading the game")
    game = base_game(a.game)
    ws = os.path.join(work, game.title_id + "_build")
    out.set_log(os.path.join(ws, "logs", "port.log"))
    os.utime(ws)  # the app finds the workspace of a failed port by its time
    updates, dlc = related(game)
    newest = updates[-1] if updates else game
    out.say(f"{game.name} [{game.title_id}] version {newest.display or newest.version}, "
            f"{len(updates)} update(s), {len(dlc)} DLC")
    build_id = newest.build_id() or game.build_id()
    if not build_id:
        raise BadInput(f"{a.game} has no main program")
    prof_path, prof, prof_h = profile(game.title_id)
    out.say(f"profile: {prof_path}" if prof_path else f"no profile for {game.title_id}")
    out.progress(0.2, "Reading the game", "build id", build_id)

    out.stage(2, n, "Unpacking the RomFS")
    romfs = os.path.join(ws, "romfs")
    shutil.rmtree(romfs, ignore_errors=True)
    os.makedirs(romfs)
    files = [(g, rel, e) for g in [game] + updates for rel, e in g.romfs()]
    for i, (g, rel, e) in enumerate(files):
        dest = os.path.join(romfs, *rel.split("/"))
        os.makedirs(os.path.dirname(dest), exist_ok=True)
        g.copy(e, dest)
        out.progress(0.25 + 0.25 * (i + 1) / len(files), "Unpacking the RomFS", rel)

    out.stage(3, n, "Placing the runtime")
    root = os.environ.get("NX2A_PACK_DIR") or os.path.join(os.path.dirname(home), "ports")
    safe = re.sub(r"[^\w .,&()'+-]", "_", game.name).strip(" ._")[:80] or game.title_id
    final = os.path.join(root, safe + "-data")
    try:
        if json.load(open(os.path.join(final, "nx2a-data.json"))).get("title_id", "").upper() != game.title_id:
            final = os.path.join(root, f"{safe}_{game.title_id}-data")
    except (OSError, ValueError):
        pass
    part = final + ".partial"
    shutil.rmtree(part, ignore_errors=True)
    os.makedirs(os.path.join(part, "saves"))
    _place(os.path.join(NATIVE, "libdmplay.so"), os.path.join(part, "host", "libdmplay.so"))
    for hook in HOOKS:
        _place(os.path.join(NATIVE, hook), os.path.join(part, "drivers", hook))
    out.progress(0.75, "Placing the runtime", "host/libdmplay.so")

    out.stage(4, n, "Writing the pack")
    if "icon.png" in game.entries and game.read("icon.png")[:8] == b"\x89PNG\r\n\x1a\n":
        game.copy("icon.png", os.path.join(part, "icon.png"))
    tags = list(game.names)
    lang = _pick_language(tags, a.language_preferred)
    env = [f"DM_ROMFS={romfs}", f"DM_LANG={lang}"]
    env += [k for k, on in (("DM_TOUCH=1", a.touch), ("DM_FPS60=1", a.fps60), ("DM_EXPERIMENTAL=1", a.experimental),
                            ("DM_MT_REPLAY=1", a.mt_replay), ("DM_NO_LSFG=1", a.no_lsfg)) if on]
    if a.alias_headroom is not None:
        env.append(f"DM_ALIAS_HEADROOM_MB={a.alias_headroom}")
    if a.shared_font:
        font = os.path.join(part, "fonts", os.path.basename(a.shared_font))
        _place(a.shared_font, font)
        env.append("DM_SHARED_FONT=" + os.path.join(final, "fonts", os.path.basename(a.shared_font)))
    if a.firmware:
        ncas = [f for f in os.listdir(a.firmware) if f.endswith(".nca")]
        out.say(f"firmware: {len(ncas)} NCA file(s) in {a.firmware}")
        env.append(f"DM_FIRMWARE={os.path.abspath(a.firmware)}")
    with open(os.path.join(part, "env.txt"), "w", encoding="utf-8") as f:
        f.write("\n".join(env) + "\n")
    with open(os.path.join(part, "languages.txt"), "w", encoding="utf-8") as f:
        f.write("# the game's languages, tag:label\n" + "".join(f"{t}:{dict(LANGUAGES)[t]}\n" for t in tags))
    with open(os.path.join(part, "drivers.txt"), "w", encoding="utf-8") as f:
        f.write("# GPU drivers carried in drivers/, one file name a line\n")
    os.makedirs(os.path.join(part, "mods"))
    with open(os.path.join(part, "mods", "main.fixups.tsv"), "w", encoding="utf-8") as f:
        f.write(f"# {game.name} {newest.display or game.display} BUILD_ID {build_id}\n")
    status = prof.get("status") or ("experimental" if a.experimental else "")
    manifest = {
        "title_id": game.title_id, "name": game.name, "status": status, "host": "host/libdmplay.so",
        "player_api_revision": revision, "display": newest.display or game.display, "romfs_at": romfs,
        "graphics": prof.get("graphics", ""), "no_lsfg": a.no_lsfg, "profile_h": prof_h, "build_id": build_id,
        "updates": [os.path.basename(u.path) for u in updates], "dlc": [os.path.basename(d.path) for d in dlc],
        "options": {"touch": a.touch, "fps60": a.fps60, "experimental": a.experimental, "mt_replay": a.mt_replay,
                    "alias_headroom": a.alias_headroom, "language": lang},
    }
    if "lan" in prof:
        manifest["lan"] = prof["lan"] == "1"
    _write_json(os.path.join(part, "nx2a-data.json"), manifest)
    if os.path.isdir(os.path.join(final, "saves")):
        os.rmdir(os.path.join(part, "saves"))
        os.rename(os.path.join(final, "saves"), os.path.join(part, "saves"))
        out.say("kept the saves of the earlier pack")
    shutil.rmtree(final, ignore_errors=True)
    os.rename(part, final)
    out.progress(1.0, "Writing the pack", os.path.basename(final))
    out.result(final)


def rebuild_runtime(a, out):
    pack = os.path.abspath(a.pack)
    try:
        manifest = json.load(open(os.path.join(pack, "nx2a-data.json"), encoding="utf-8"))
    except (OSError, ValueError):
        raise BadInput(f"{pack} is not a pack: no readable nx2a-data.json")
    tid = str(manifest.get("title_id", "")).upper()
    if not re.fullmatch(r"[0-9A-F]{16}", tid):
        raise BadInput(f"{pack}: nx2a-data.json has no valid title_id")
    if native_missing():
        raise BadInput("the runtime libraries are missing: " + ", ".join(native_missing()))
    host = os.path.realpath(os.path.join(pack, str(manifest["host"]))) if "host" in manifest else ""
    if host and not host.startswith(os.path.realpath(pack) + os.sep):
        raise BadInput(f"{pack}: the host {manifest['host']} lies outside the pack")
    runtimes, revision = os.environ.get("NX2A_RUNTIMES"), _api_revision()
    if not runtimes:
        raise BadInput("NX2A_RUNTIMES is not set")
    want = manifest.get("profile_h", "")
    _, _, now = profile(tid)
    if want != now:
        if not a.allow_profile_drift:
            raise BadInput("the title's profile changed since the port: port it again")
        out.say("the title's profile changed since the port; going on (--allow-profile-drift)")
    out.stage(1, 2, "Placing the runtime")
    dest = os.path.join(runtimes, tid.lower())
    for i, lib in enumerate(("libdmplay.so",) + HOOKS):
        _place(os.path.join(NATIVE, lib), os.path.join(dest, lib))
        out.progress((i + 1) / 10, "Placing the runtime", lib)
    _write_json(os.path.join(dest, "build.json"), {"player_api_revision": revision, "profile_h": want, "no_lsfg": a.no_lsfg})
    out.stage(2, 2, "Refreshing the pack")
    if host:
        _place(os.path.join(NATIVE, "libdmplay.so"), host)
        for hook in HOOKS:
            _place(os.path.join(NATIVE, hook), os.path.join(pack, "drivers", hook))
        manifest["player_api_revision"] = revision
        _write_json(os.path.join(pack, "nx2a-data.json"), manifest)
    out.progress(1.0, "Refreshing the pack", os.path.basename(pack))
    out.result(pack)
