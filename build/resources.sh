#!/usr/bin/env bash
# Build step (pom.xml, generate-sources): puts the AARs' classes on the class path and has Debian's
# aapt make R (the app's and each library package's) and the packaged resources Robolectric loads.
# Usage: resources.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
# aapt writes every R afresh; one it no longer writes must not stay behind
rm -rf "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res=(-S "$root/src/main/res")
packages=()
for file in "$target"/aar/*.aar; do
    name=$(basename "$file" .aar)
    aar="$target/aar/$name"
    mkdir -p "$aar" && (cd "$aar" && jar xf "$file")
    out="$target/classes"
    [[ $name == androidx.test.* ]] && out="$target/test-classes"
    if [[ -f $aar/classes.jar ]]; then
        (cd "$out" && jar xf "$aar/classes.jar" && rm -f META-INF/MANIFEST.MF)
    fi
    [[ -d $aar/res ]] && res+=(-S "$aar/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    # androidx.core.ktx.R (core-ktx's package) is the project's own source
    if [[ -n $package && $package != androidx.core.ktx && -d $aar/res ]]; then
        packages+=("$package")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$root/src/main/AndroidManifest.xml" "${res[@]}" -A "$root/src/main/assets" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    ${extra:+--extra-packages "$extra"}
