#!/usr/bin/env bash
# Builds the C stand-ins in stubs/native (one shared library per .c file, lib<name>.so).
# $1: the build directory, $2: java.home. Called by the pom at process-classes.
set -euo pipefail
target=$1 jhome=$2
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/native"
for c in "$base"/stubs/native/*.c; do
  [ -e "$c" ] || continue
  gcc -shared -fPIC -O2 -I"$jhome/include" -I"$jhome/include/linux" -o "$target/native/lib$(basename "$c" .c).so" "$c"
done
