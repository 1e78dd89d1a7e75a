#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the AARs that the dependency plugin copied, puts their
# classes on the class path as an APK carries them, and has aapt build R and the resource table
# from the app's res/ and each AAR's res/. Robolectric finds the table through test_config.properties.
set -eu
cd "$(dirname "$0")/.."
t=target
res=()
pkgs=()
unpack() { # unpack AAR CLASSES_DIR
  d=$t/aar/unpacked/$(basename "$1" .aar)
  rm -rf "$d" && mkdir -p "$d" "$2" && unzip -qo "$1" -d "$d"
  [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d "$2"
}
for aar in $t/aar/app/*.aar; do
  unpack "$aar" $t/classes
  [ ! -d "$d/res" ] || res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
for aar in $t/aar/test/*.aar; do unpack "$aar" $t/test-classes; done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $t/generated-sources/r -F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=io.alveno.netdetector\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
