"""Stand-in for the guest environment's interpreter patcher: patch_interp.py DIR INTERP.

Points the PT_INTERP of every dynamically linked ELF file under DIR (links not followed) at INTERP,
when INTERP fits in the segment; exits 1 when one does not fit.
"""
import os
import struct
import sys


def patch(path, interp):
    """True when patched, False when already right, None when not an ELF with PT_INTERP; raises when it does not fit."""
    with open(path, "rb") as f:
        head = f.read(64)
        if len(head) < 52 or head[:4] != b"\x7fELF" or head[4] not in (1, 2) or head[5] not in (1, 2):
            return None
        e = "<" if head[5] == 1 else ">"
        if head[4] == 2:
            phoff, = struct.unpack_from(e + "Q", head, 0x20)
            size, count = struct.unpack_from(e + "HH", head, 0x36)
        else:
            phoff, = struct.unpack_from(e + "I", head, 0x1C)
            size, count = struct.unpack_from(e + "HH", head, 0x2A)
        for i in range(count):
            f.seek(phoff + i * size)
            ph = f.read(size)
            if len(ph) < 32 or struct.unpack_from(e + "I", ph, 0)[0] != 3:
                continue
            if head[4] == 2:
                off, = struct.unpack_from(e + "Q", ph, 8)
                filesz, = struct.unpack_from(e + "Q", ph, 32)
            else:
                off, filesz = struct.unpack_from(e + "I", ph, 4)[0], struct.unpack_from(e + "I", ph, 16)[0]
            f.seek(off)
            if f.read(filesz).split(b"\0")[0] == interp:
                return False
            if len(interp) + 1 > filesz:
                raise ValueError(f"{len(interp)} bytes do not fit in a PT_INTERP of {filesz}")
            with open(path, "r+b") as w:
                w.seek(off)
                w.write(interp.ljust(filesz, b"\0"))
            return True
    return None


def main(root, interp):
    done = same = failed = 0
    for dirpath, _, files in os.walk(root):
        for name in sorted(files):
            path = os.path.join(dirpath, name)
            if os.path.islink(path) or not os.path.isfile(path):
                continue
            try:
                r = patch(path, interp.encode())
            except (OSError, ValueError) as e:
                print(f"{path}: {e}")
                failed += 1
                continue
            done += r is True
            same += r is False
    print(f"{root}: {done} patched, {same} already right, {failed} failed")
    return 1 if failed else 0


if __name__ == "__main__":
    if len(sys.argv) != 3:
        sys.exit("usage: patch_interp.py DIR INTERP")
    sys.exit(main(sys.argv[1], sys.argv[2]))
