#!/usr/bin/env bash
# Runs in Maven's generate-sources phase: puts the AARs' classes on the class
# path, has Debian's aapt make R and the resource table, and tells Robolectric
# where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/aar-x

unpack() { # unpack AARs of folder $1 and put their classes into $2
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$T/aar-x/$name
    if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
      rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qn "$jar" -d "$2"
    done
  done
  return 0
}
unpack $T/aars $T/classes
unpack $T/test-aars $T/test-classes

RES_ARGS=()
PACKAGES=()
for aar in $T/aars/*.aar; do
  [ -e "$aar" ] || continue
  dir=$T/aar-x/$(basename "$aar" .aar)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_ARGS+=(-S "$dir/res")
  fi
  # An AAR without res of its own may still name resources in its R.txt (Audience Network's R.id.ad_container).
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || [ -s "$dir/R.txt" ]; then
    PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

AP=$T/resources.ap_
if [ ! -e "$AP" ] || [ -n "$(find src/main/res src/main/assets src/main/AndroidManifest.xml $T/aars -newer "$AP" 2>/dev/null | head -1)" ]; then
  rm -rf $T/generated-sources/r; mkdir -p $T/generated-sources/r
  ASSETS=()
  [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
  EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
    "${ASSETS[@]}" -I $FRAMEWORK --custom-package com.bralevio.v2.rc --extra-packages "$EXTRA" \
    -J $T/generated-sources/r -F $AP
  find $T/generated-sources/r -name Manifest.java -delete
fi

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$AP
android_custom_package=com.bralevio.v2.rc
PROPS
