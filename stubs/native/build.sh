#!/bin/bash
# Builds the stand-ins for the native game engine (libdmplay.so, from dmplay.c) and its four hook
# libraries (from hook.c) into OUT_DIR, for this machine's own architecture.
# Usage: bash stubs/native/build.sh OUT_DIR
set -eu
out=${1:?usage: build.sh OUT_DIR}
src=$(cd "$(dirname "$0")" && pwd)
if [ -z "${JAVA_HOME:-}" ]; then
    javac=$(command -v javac) || { echo "build.sh: no javac on PATH and JAVA_HOME unset" >&2; exit 1; }
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$javac")")")
fi
inc=$JAVA_HOME/include
[ -f "$inc/jni.h" ] && [ -f "$inc/linux/jni_md.h" ] || { echo "build.sh: no JNI headers under $inc" >&2; exit 1; }
mkdir -p "$out"

# build OUT SOURCE: skipped when OUT is newer than SOURCE and this script.
build() {
    if [ "$1" -nt "$2" ] && [ "$1" -nt "$src/build.sh" ]; then return 0; fi
    gcc -shared -fPIC -O2 -Wall -Wno-format-truncation -I"$inc" -I"$inc/linux" -o "$1.tmp" "$2" -lpthread
    mv -f "$1.tmp" "$1"
}

build "$out/libdmplay.so" "$src/dmplay.c"
for hook in libhook_impl.so libmain_hook.so libfile_redirect_hook.so libgsl_alloc_hook.so; do
    build "$out/$hook" "$src/hook.c"
done
