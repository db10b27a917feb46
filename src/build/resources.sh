#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to $1/aars (their classes.jar into $1/classes, or $1/test-libs
# for test libraries) and runs Debian's aapt over the app's resources and theirs: R.java for the app
# and each library package with resources, and the resource APK that Robolectric reads.
set -euo pipefail
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar-unpacked" "$target/generated-sources/r"
mkdir -p "$target/aar-unpacked" "$target/generated-sources/r" "$target/classes" "$target/test-libs"
res=() packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar-unpacked/$name"
  unzip -qo "$aar" -d "$dir"
  case $name in
    androidx.test.*) into="$target/test-libs" ;;
    *) into="$target/classes" ;;
  esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$into"
  [ -d "$dir/res" ] && [ "$into" = "$target/classes" ] && res+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ] && [ "$into" = "$target/classes" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  ${extra:+--extra-packages "$extra"} \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"
