#!/usr/bin/env bash
# Unpacks each AAR (its classes into the class output), links src/main/res with every unpacked AAR's res/ through Debian's aapt (v1), writes the
# libraries' R classes, the resource apk and Robolectric's test_config.properties.
# The app's own R classes are the hand-written ones in src/main/java, so aapt's copy is dropped.
set -euo pipefail
aars=$1 gen=$2 target=$3 framework=$4 classes=$5
res=(-S src/main/res) pkgs=()
mkdir -p "$classes"
for a in "$aars"/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"
  unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$classes"; fi
  # aapt v1 knows no <id> tag in values: write it as <item type="id">
  if [ -d "$d/res/values" ]; then sed -i 's/<id name=/<item type="id" name=/g' "$d"/res/values/*.xml; fi
done
rm -rf "$classes/META-INF"
for d in "$aars"/*/; do
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$p" ]; then pkgs+=("$p"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -I "$framework" -J "$gen" -F "$target/relay.ap_" --extra-packages "$extra"
rm -f "$gen/com/garritec/relay/R.java"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(realpath "$target/relay.ap_")
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_custom_package=com.garritec.relay
PROPS
