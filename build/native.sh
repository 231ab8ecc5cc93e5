#!/usr/bin/env bash
# Builds the stand-in for the player SDK's native library (stubs/native/jwrapper.c) as
# $1/libjwrapper.so for this machine, with gcc and the JNI headers of the JDK at $2 (default: the
# JDK of javac on the PATH). Tests and runs find it through -Djava.library.path=$1.
set -euo pipefail
out="$1"
jdk="${2:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
src="$(dirname "$0")/../stubs/native/jwrapper.c"
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$out/libjwrapper.so" "$src" -lpthread
