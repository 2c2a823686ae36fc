#!/usr/bin/env bash
# Unpacks the AARs Maven copied, merges their classes into one jar for the compilers and the tests,
# and has aapt make R (for the app and every AAR package) and the resource apk Robolectric loads.
set -euo pipefail
mkdir -p "$1" && target=$(cd "$1" && pwd)
base=$(cd "$(dirname "$0")/.." && pwd)
aar=$target/aar
rm -rf "$aar/x" "$aar/merge"
mkdir -p "$aar/x" "$aar/merge" "$target/generated-sources/r"
res=() packages=()
for f in "$aar"/files/*.aar; do
    d=$aar/x/$(basename "$f" .aar)
    mkdir -p "$d" && unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        # unzip exits 11 when a jar has no META-INF to leave out
        [ -f "$j" ] && (cd "$aar/merge" && unzip -qo "$j" -x 'META-INF/*' || [ $? -eq 11 ])
    done
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
jar cf "$aar/aar-classes.jar" -C "$aar/merge" .
extra=$(IFS=:; echo "${packages[*]}")
aapt package -m -f --auto-add-overlay -J "$target/generated-sources/r" \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
    -A "$base/src/main/assets" -F "$target/resources.ap_"
