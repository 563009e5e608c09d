#!/usr/bin/env bash
# Run by Maven before compiling: fetches Capacitor from npm when missing, unpacks the AARs in
# target/libs onto the classpath, and links all resources with Debian's aapt2 into the APK that
# Robolectric reads, with R classes for the library packages that read them.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules/@capacitor/android ] || npm ci
cap=node_modules/@capacitor/android/capacitor/src/main
t=$PWD/target
rm -rf "$t/aar" "$t/flat" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/flat" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
for f in "$t"/libs/*.jar; do unzip -qqo "$f" -d "$t/classes"; done
for f in "$t"/libs/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || unzip -qqo "$j" -d "$t/classes"; done
  # The Debian framework (API 29) has no android:lStar; a local attr keeps core's styleable index name.
  [ ! -f "$d/res/values/values.xml" ] || sed -i 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' "$d/res/values/values.xml"
  [ ! -d "$d/res" ] || aapt2 compile --dir "$d/res" -o "$t/flat/$(basename "$d").zip"
done
aapt2 compile --dir "$cap/res" -o "$t/flat/capacitor.zip"
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  -A "$cap/assets" --auto-add-overlay $(printf -- '-R %s ' "$t"/flat/*.zip) -o "$t/app.apk" \
  --java "$t/generated-sources/r" --custom-package com.getcapacitor.android --extra-packages \
  androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.coordinatorlayout:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$t/app.apk" \
  > "$t/test-classes/com/android/tools/test_config.properties"
