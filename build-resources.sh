#!/bin/bash
# Unpacks the AARs that Maven copied into target/aar, runs Debian's aapt for R.java and
# target/resources.ap_, and writes Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")"
top=$(pwd)
out=target
mkdir -p $out/classes $out/test-classes/com/android/tools $out/generated-sources/r $out/aar-unpacked
res_dirs=()
packages=()
for aar in $out/aar/*.aar $out/aar-test/*.aar; do
  [ -f "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir=$out/aar-unpacked/$name
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  # Robolectric's own AARs belong on the test classpath, the app's on the main one.
  case "$aar" in
    $out/aar-test/*) unzip -q -o "$dir/classes.jar" -d $out/test-classes; continue;;
  esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $out/classes
  [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && [ -d "$dir/res" ] && packages+=("$pkg")
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay ${extra:+--extra-packages "$extra"} \
  -J $out/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_dirs[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $out/resources.ap_
cat > $out/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$top/$out/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_custom_package=net.mivorio.dev127586.app689033
EOF
