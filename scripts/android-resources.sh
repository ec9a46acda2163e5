#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to <target>/aars, puts their classes on the compile (main) or
# test classpath, and runs Debian's aapt over the app's and the libraries' resources: R classes go to
# <target>/generated-sources/r, the resource apk that Robolectric reads to <target>/android.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
work=$target/aar-unpacked
framework=/usr/share/android-framework-res/framework-res.apk
apk=$target/android/resources.ap_
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/android"

# unpack NAME.aar DEST: its jars' classes into DEST, its res/ and manifest kept under $work/NAME
unpack() {
  local name dir
  name=$(basename "$1" .aar)
  dir=$work/$name
  rm -rf "$dir" && mkdir -p "$dir/classes"
  unzip -qo "$1" -d "$dir/aar"
  for jar in "$dir"/aar/classes.jar "$dir"/aar/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dir/classes"
  done
  rm -rf "$dir/classes/META-INF"
  cp -r "$dir/classes/." "$2/"
}

res_dirs=()
packages=()
for aar in "$aars"/main/*.aar; do
  unpack "$aar" "$target/classes"
  name=$(basename "$aar" .aar)
  dir=$work/$name
  if [ -d "$dir/aar/res" ] && [ -n "$(ls -A "$dir/aar/res")" ]; then
    # aapt v1 does not know aapt2's <id name="x"/> form
    find "$dir/aar/res" -path '*/values*' -name '*.xml' \
      -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_dirs+=(-S "$dir/aar/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/aar/AndroidManifest.xml" | head -1)
    # an R class is only needed for packages whose own classes use it
    if grep -rlq "${pkg//.//}/R\\$" "$dir/classes" 2>/dev/null; then
      packages+=("$pkg")
    fi
  fi
done
for aar in "$aars"/test/*.aar; do
  [ -e "$aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${res_dirs[@]}" \
  -I "$framework" \
  -J "$target/generated-sources/r" \
  ${extra:+--extra-packages "$extra"} \
  -F "$apk"
