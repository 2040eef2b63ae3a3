#!/usr/bin/env bash
# Unpacks the AAR dependencies (copied to target/aar by maven-dependency-plugin): their classes go
# into target/classes, their res/ is compiled and linked with the app's own res by aapt2, which
# writes R.java for the app and for every library package, and the resource table Robolectric reads.
set -e
T=target
mkdir -p $T/classes $T/generated-sources/r $T/res $T/test-classes/com/android/tools
libs=(); pkgs=()
for a in $T/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -q -o "$a" -d "$d" 'classes.jar' 'res/*' AndroidManifest.xml 2>/dev/null || true
  [ -f "$d/classes.jar" ] && { unzip -q -o "$d/classes.jar" -d $T/classes -x 'META-INF/*' >/dev/null 2>&1 || true; }
  if [ -d "$d/res" ]; then
    aapt2 compile --dir "$d/res" -o "$d.flat.zip"; libs+=(-R "$d.flat.zip")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt2 compile --dir src/main/res -o $T/res/app.flat.zip
extra=$(IFS=:; echo "${pkgs[*]}")
aapt2 link -o $T/resources.ap_ -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml -A src/main/assets --java $T/generated-sources/r --auto-add-overlay \
  --extra-packages com.brisalio.autour:com.brisalio.widget${extra:+:$extra} "${libs[@]}" $T/res/app.flat.zip
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' \
  "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" com.brisalio.acoustiguidemobile \
  > $T/test-classes/com/android/tools/test_config.properties
