"""Stand-in for the guest environment's porting tool ("porter"): reads the game files, the
title profiles and the keys file.

A game file is a PFS0 container (the NSP layout); nothing in it is encrypted:
  0x00  "PFS0"
  0x04  u32 entry count N
  0x08  u32 size S of the name table
  0x0C  u32 reserved
  0x10  N entries of 24 bytes: u64 data offset, u64 data size, u32 name offset, u32 reserved
  then  the name table (NUL-terminated UTF-8 names, S bytes), then the data area; data offsets
        count from the start of the data area. All numbers are little-endian.
The entries read here:
  <16 hex>.cnmt  exactly one; its name is the title id, its text holds "type=application|patch|addon"
                 and "version=<n>" lines (application and 0 when left out)
  control.nacp   a NACP: 16 language records of 0x300 bytes (name 0x200, publisher 0x100, UTF-8,
                 NUL-padded) in the order of LANGUAGES, and the display version at 0x3060 (0x10 bytes)
  main           the program: an "NSO0" image gives its build id at 0x40 (32 bytes), anything else
                 the SHA-256 of its bytes
  icon.png       optional, a PNG icon
  romfs/<path>   optional, the RomFS files
An update is a patch whose title id is the base's + 0x800; a DLC is an addon whose title id, low 12
bits cleared, is the base's + 0x1000. Both are found next to the base file.
"""
import hashlib
import os
import re
import struct

# NACP language order, with the tag DM_LANG takes and the label languages.txt shows.
LANGUAGES = [
    ("en-US", "American English"), ("en-GB", "British English"), ("ja", "Japanese"),
    ("fr", "French"), ("de", "German"), ("es-419", "Latin American Spanish"), ("es", "Spanish"),
    ("it", "Italian"), ("nl", "Dutch"), ("fr-CA", "Canadian French"), ("pt", "Portuguese"),
    ("ru", "Russian"), ("ko", "Korean"), ("zh-Hant", "Traditional Chinese"),
    ("zh-Hans", "Simplified Chinese"), ("pt-BR", "Brazilian Portuguese"),
]
HOOKS = ("libhook_impl.so", "libmain_hook.so", "libfile_redirect_hook.so", "libgsl_alloc_hook.so")
TOOL = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
NATIVE = os.path.join(TOOL, "porter", "native")


class BadInput(Exception):
    """A game, pack, zip or keys file that cannot be used; the message says why."""


def _cstr(b):
    return b.split(b"\0", 1)[0].decode("utf-8", "replace")


class Game:
    def __init__(self, path):
        self.path = os.path.abspath(path)
        self.entries = {}
        try:
            size = os.path.getsize(path)
            with open(path, "rb") as f:
                head = f.read(16)
                if len(head) < 16 or head[:4] != b"PFS0":
                    raise BadInput(f"{path} is not a PFS0 container")
                n, names = struct.unpack_from("<II", head, 4)
                table = f.read(24 * n + names)
        except OSError as e:
            raise BadInput(f"{path} cannot be read: {e.strerror}")
        if len(table) < 24 * n + names:
            raise BadInput(f"{path}: the entry table is cut short")
        data = 16 + 24 * n + names
        for i in range(n):
            off, ln, at, _ = struct.unpack_from("<QQII", table, 24 * i)
            name = _cstr(table[24 * n + at:])
            if data + off + ln > size:
                raise BadInput(f"{path}: entry {name} runs past the end of the file")
            self.entries[name] = (data + off, ln)
        metas = [e for e in self.entries if re.fullmatch(r"[0-9A-Fa-f]{16}\.cnmt", e)]
        if len(metas) != 1:
            raise BadInput(f"{path}: {len(metas)} <title id>.cnmt entries, expected one")
        self.title_id = metas[0][:16].upper()
        meta = dict(l.split("=", 1) for l in self.read(metas[0]).decode("utf-8", "replace").splitlines() if "=" in l)
        self.type = meta.get("type", "application").strip()
        try:
            self.version = int(meta.get("version", "0"))
        except ValueError:
            raise BadInput(f"{path}: the content meta version is not a number")
        self.names, self.display = {}, ""
        if "control.nacp" in self.entries:
            nacp = self.read("control.nacp")
            if len(nacp) < 0x3070:
                raise BadInput(f"{path}: control.nacp is {len(nacp)} bytes, too short for a NACP")
            for i, (tag, _) in enumerate(LANGUAGES):
                name = _cstr(nacp[i * 0x300:i * 0x300 + 0x200]).strip()
                if name:
                    self.names[tag] = name
            self.display = _cstr(nacp[0x3060:0x3070]).strip()

    @property
    def name(self):
        return next(iter(self.names.values()), "")

    def read(self, entry):
        off, ln = self.entries[entry]
        with open(self.path, "rb") as f:
            f.seek(off)
            return f.read(ln)

    def copy(self, entry, dest):
        off, ln = self.entries[entry]
        with open(self.path, "rb") as f, open(dest, "wb") as out:
            f.seek(off)
            while ln > 0:
                chunk = f.read(min(ln, 1 << 20))
                if not chunk:
                    raise BadInput(f"{self.path}: entry {entry} is cut short")
                out.write(chunk)
                ln -= len(chunk)

    def build_id(self):
        if "main" not in self.entries:
            return ""
        main = self.read("main")
        if main[:4] == b"NSO0" and len(main) >= 0x60:
            return main[0x40:0x60].hex().upper()
        return hashlib.sha256(main).hexdigest().upper()

    def romfs(self):
        """(relative path, entry) of each RomFS file; a path leaving the RomFS is refused."""
        out = []
        for e in sorted(self.entries):
            if e.startswith("romfs/") and not e.endswith("/"):
                rel = e[len("romfs/"):]
                if rel.startswith("/") or ".." in rel.split("/"):
                    raise BadInput(f"{self.path}: RomFS entry {e} leaves the RomFS")
                out.append((rel, e))
        return out


def base_game(path):
    g = Game(path)
    if g.type != "application":
        raise BadInput(f"{path} is a {g.type} of {g.title_id}, not a base game")
    if not g.names:
        raise BadInput(f"{path} has no control.nacp with a title name")
    return g


def related(game):
    """(updates, dlc) found next to the base game, each sorted by version."""
    base, ups, dlc = int(game.title_id, 16), [], []
    folder = os.path.dirname(game.path)
    for name in sorted(os.listdir(folder)):
        p = os.path.join(folder, name)
        if p == game.path or not os.path.isfile(p):
            continue
        try:
            g = Game(p)
        except BadInput:
            continue
        tid = int(g.title_id, 16)
        if g.type == "patch" and tid == base + 0x800:
            ups.append(g)
        elif g.type == "addon" and tid & ~0xFFF == base + 0x1000:
            dlc.append(g)
    return sorted(ups, key=lambda g: g.version), sorted(dlc, key=lambda g: (g.title_id, g.version))


def parse_tsv(text):
    """key<TAB>value lines, split at the first tab; the first of a key wins; '#' lines are skipped."""
    fields = {}
    for line in text.split("\n"):
        line = line.rstrip("\r")
        if not line.strip() or line.startswith("#"):
            continue
        key, _, value = line.partition("\t")
        if key and key not in fields:
            fields[key] = value.strip()
    return fields


def profile(title_id):
    """(path, fields, hash) of the title's android.tsv: the imported layer first, then the tool's own."""
    roots = [os.path.join(os.environ.get("NX2A_HOME", ""), "profiles"), os.path.join(TOOL, "nxnative", "dm", "games")]
    for root in roots:
        for tid in (title_id, title_id.lower()):
            p = os.path.join(root, tid, "android.tsv")
            if os.path.isfile(p):
                data = open(p, "rb").read()
                return p, parse_tsv(data.decode("utf-8", "replace")), hashlib.sha256(data).hexdigest()[:16]
    return "", {}, ""


KEY_LINE = re.compile(r"\s*([A-Za-z0-9_]+)\s*=\s*([0-9A-Fa-f]+)\s*$")


def check_keys(path):
    """(ok, detail) for a prod.keys file: readable text of 'name = hex' lines."""
    if not path or not path.strip():
        return False, "no keys file was given"
    path = path.strip()
    if not os.path.isfile(path):
        return False, f"{path} does not exist"
    try:
        text = open(path, "rb").read().decode("utf-8")
    except OSError as e:
        return False, f"{path} cannot be read: {e.strerror}"
    except UnicodeDecodeError:
        return False, f"{path} is not a text file"
    names = []
    for i, line in enumerate(text.splitlines(), 1):
        if not line.strip() or line.lstrip().startswith(("#", ";")):
            continue
        m = KEY_LINE.match(line)
        if not m:
            return False, f"line {i} of {os.path.basename(path)} is not a 'name = hex' line"
        names.append(m.group(1))
    if not names:
        return False, f"{path} holds no keys"
    if all(re.fullmatch(r"[0-9A-Fa-f]{32}", n) for n in names):
        return False, "this is title.keys (title keys by rights id), not prod.keys"
    return True, f"{len(names)} keys in {os.path.basename(path)}"


def native_missing():
    """The runtime libraries the native stand-in should have placed in porter/native."""
    return [n for n in ("libdmplay.so",) + HOOKS if not os.path.isfile(os.path.join(NATIVE, n))]
