#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes into
# target/classes and runs Debian's aapt over src/main/res and each AAR's res/:
# R for the app, com.belrevo and each AAR package, and the resource apk Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
target=target
rm -rf "$target/aar" "$target/aapt" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/aapt" "$target/classes" "$target/generated-sources/r"
resargs=(-S src/main/res)
packages=com.belrevo
for aar in "$target"/aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
  [ -d "$dir/res" ] && resargs+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    packages+=":$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
# Debian's framework-res (API 29) has no foregroundServiceType "microphone": aapt gets the
# manifest without it; Robolectric reads src/main/AndroidManifest.xml itself.
sed 's/ android:foregroundServiceType="[a-z]*"//' src/main/AndroidManifest.xml > "$target/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$target/aapt/AndroidManifest.xml" "${resargs[@]}" -I "$framework" \
  --extra-packages "$packages" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
