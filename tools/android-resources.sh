#!/usr/bin/env bash
# Puts the AARs that Maven copied to target/aar on the class path (their classes.jar and libs/ unpacked
# into target/classes, or target/test-classes for test-only ones), then links the app's resources with
# those of the AARs by Debian's aapt into target/resources.ap_, which Robolectric reads, and writes the
# libraries' R classes. The app's own R.java is committed, so aapt's copy of it is dropped.
set -euo pipefail
t=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/test-classes" "$t/aapt" "$t/generated-sources/r"
res=() packages=()
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  case "$aar" in */test/*) [ -e "$t/aar/main/$name.aar" ] && continue; out=$t/test-classes;; *) out=$t/classes;; esac
  dir=$t/aar/unpacked/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    # aapt v1 does not read <id name="x"/> in values.
    [ -d "$dir/res/values" ] && sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' "$dir"/res/values/*.xml
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$out"; done
  [ "$out" = "$t/classes" ] || continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
# The web bundle that WebServer unpacks: an asset build-<n>.zip holding build/.
mkdir -p "$t/assets" && jar --create --no-manifest --file "$t/assets/build-1.zip" -C src/main/web build
# aapt v1 knows API 29: it gets a copy of the manifest without the attributes that came later.
sed -e 's#android:dataExtractionRules="[^"]*"##' src/main/AndroidManifest.xml > "$t/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$t/aapt/AndroidManifest.xml" -S src/main/res "${res[@]}" \
  -I "$framework" -A "$t/assets" -J "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/resources.ap_"
rm -f "$t/generated-sources/r/com/jallatec/seadrive/R.java"
