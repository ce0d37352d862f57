#!/usr/bin/env bash
# Called by pom.xml (maven-antrun-plugin, generate-sources) from target/, after the AARs were copied there.
# 1. Unpacks each AAR (the test-only ones into target/test-classes) and puts its classes.jar (and libs/*.jar) into target/classes, which the compile and
#    the test class paths read first.
# 2. Runs aapt over src/main/res with the AARs' res as overlays: R.java for the app and for each AAR's
#    package, and the resources apk that Robolectric loads through com/android/tools/test_config.properties.
# Arguments: basedir aar-dir framework-res.apk
set -euo pipefail
base=$1 aars=$2 framework=$3
mkdir -p classes generated-sources/r test-classes/com/android/tools
res=() pkgs=()
for a in "$aars"/*.aar; do
  d=${a%.aar}
  rm -rf "$d"
  # exit code 11: some of the names are not in this archive
  unzip -qqo "$a" classes.jar 'libs/*' AndroidManifest.xml 'res/*' -d "$d" || [ $? = 11 ]
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qqo "$j" -d classes -x 'META-INF/*' || [ $? = 11 ]; fi
  done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
# AARs that only the tests use (androidx.test for Robolectric): their classes go to target/test-classes.
for a in "$aars"-test/*.aar; do
  [ -f "$aars/${a##*/}" ] && continue
  unzip -qqo "$a" classes.jar -d "${a%.aar}" || [ $? = 11 ]
  if [ -f "${a%.aar}/classes.jar" ]; then unzip -qqo "${a%.aar}/classes.jar" -d test-classes -x 'META-INF/*'; fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I "$framework" -J generated-sources/r --extra-packages "$extra" -F resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.welleren.android.client3\n' \
  "$PWD/resources.ap_" "$base/src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
