#!/usr/bin/env bash
# Android steps of the Maven build (Maven puts no AAR on a class path and has no aapt):
# unpacks the AARs that maven-dependency-plugin copied to target/aar, their classes into the
# main (support library) or test (Robolectric's own) output, and makes R and the resource apk
# with Debian's aapt (packages aapt and android-framework-res).
set -euo pipefail
cd "$(dirname "$0")"
target=$1
for kind in main test; do
  out=$target/classes
  [ "$kind" = test ] && out=$target/test-classes
  mkdir -p "$out"
  for aar in "$target"/aar/$kind/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aar/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$out"; fi
  done
done

res() { echo "$target/aar/unpacked/com.android.support.$1-28.0.0/res"; }
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res -S "$(res appcompat-v7)" -S "$(res support-compat)" -S "$(res preference-v7)" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages android.support.v7.appcompat:android.support.v7.preference:android.support.compat \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

# Tells Robolectric where the app's resources and manifest are.
config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.talnoto.recamera
EOF
