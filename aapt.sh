#!/usr/bin/env bash
# Unpacks the Android libraries (aars) that Maven copied to target/aars, rewrites the three things
# in their resources that aapt v1 rejects, and makes R (for com.velrito and every library package)
# and the resources apk that Robolectric reads through com/android/tools/test_config.properties.
# Usage: bash aapt.sh [output folder, default target]
set -euo pipefail
base=$(cd "$(dirname "$0")" && pwd)
out=$(mkdir -p "${1:-$base/target}" && cd "${1:-$base/target}" && pwd)
aars=$base/target/aars
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r" "$out/libres"

unpack() { # $1 = aar, $2 = folder for its classes
  local name dir
  name=$(basename "$1" .aar)
  dir=$out/aar/$name
  if [ ! -d "$dir" ] || [ "$1" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
  fi
  true
}

res_args=()
packages=()
for aar in "$aars"/main/*.aar; do
  unpack "$aar" "$out/classes"
  name=$(basename "$aar" .aar)
  dir=$out/aar/$name
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  lib=$out/libres/$name
  if [ ! -d "$lib" ]; then
    cp -r "$dir/res" "$lib"
    find "$lib" -path '*/values*/*.xml' -exec perl -pi -e \
      's/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g; s/(<attr\b[^>]*name="android:[^"]*"[^>]*?)\s+format="[^"]*"/$1/g; s/<attr\s+format="[^"]*"\s+(name="android:[^"]*")/<attr $1/g' {} +
    find "$lib" -path '*/layout*/*.xml' -exec perl -pi -e 's/="\@id\//="\@+id\//g' {} +
  fi
  res_args+=(-S "$lib")
done
for aar in "$aars"/test/*.aar; do
  [ -f "$aars/main/$(basename "$aar")" ] || unpack "$aar" "$out/test-classes"
done

app_res=()
[ -d "$base/src/main/res" ] && app_res=(-S "$base/src/main/res")
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^com.velrito$' | sort -u | paste -sd: -)
aapt package -f -m -J "$out/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  "${app_res[@]}" "${res_args[@]}" --auto-add-overlay --extra-packages "$extra" \
  -I "$fw" -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.velrito
EOF
