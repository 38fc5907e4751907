#!/usr/bin/env bash
# Makes R.java and the resource package with Debian's aapt (v1), from the app's res/ and the AARs' res/,
# unpacks the AARs' classes into target/classes, and writes Robolectric's test_config.properties.
# Usage: bash tools/aapt.sh <target dir>
set -euo pipefail
T=$(cd "$1" && pwd)
ROOT=$(pwd)
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
S=""; PKGS=""
: > "$T/aar/r-refs.txt"
for a in "$T"/aars/*.aar; do
  n=$(basename "$a" .aar)
  d="$T/aar/$n"
  if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes" -x 'META-INF/*'; done
    # aapt v1 knows no <id name="x"/>; write it as an item of type id
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
  fi
  # an R class only for the packages whose library code refers to its R (AARs never ship one)
  [ -f "$d/classes.jar" ] && { unzip -p "$d/classes.jar" | grep -ao '[A-Za-z0-9_/]*/R\$' >> "$T/aar/r-refs.txt" || true; }
  [ -d "$d/res" ] && S="$S -S $d/res"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && PKGS="$PKGS $pkg"
done
# the test libraries' classes (androidx.test) go to the test class path only
for a in "$T"/test-aars/*.aar; do
  [ -f "$a" ] || continue
  unzip -p "$a" classes.jar > "$T/aar/test-classes.jar" && unzip -q -o "$T/aar/test-classes.jar" -d "$T/test-classes" -x 'META-INF/*'
done
sort -u -o "$T/aar/r-refs.txt" "$T/aar/r-refs.txt"
P=""
for pkg in $PKGS; do
  grep -qx "$(echo "$pkg" | tr . /)/R\\$" "$T/aar/r-refs.txt" && P="$P:$pkg"
done
aapt package -f -m --auto-add-overlay -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" $S \
  -I "$FW" --extra-packages "${P#:}" -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOP
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.norvofen.app
EOP
