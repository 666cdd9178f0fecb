#!/usr/bin/env bash
# Makes the app's one resource table with Debian's aapt2: the libraries' compiled resources (from
# build/androidlibs) and the app's src/main/res, linked against framework-res.apk into target/app.ap_,
# with the R classes of the app and of every library package, and the config Robolectric reads.
set -euo pipefail
root=$1; out=$2; libs=$3; framework=$4
rm -rf "$out/res-flat" "$out/generated-sources/r" "$out/merged-assets"
mkdir -p "$out/res-flat" "$out/generated-sources/r" "$out/merged-assets" "$out/test-config/com/android/tools"
aapt2 compile --dir "$root/src/main/res" -o "$out/res-flat/app.flata"
lib_res=()
for f in "$libs"/flata/*.flata; do lib_res+=(-R "$f"); done
cp -r "$libs/assets/." "$out/merged-assets/"
[ -d "$root/src/main/assets" ] && cp -r "$root/src/main/assets/." "$out/merged-assets/"
aapt2 link -A "$out/merged-assets" -o "$out/app.ap_" -I "$framework" --manifest "$root/src/main/AndroidManifest.xml" \
  --auto-add-overlay --java "$out/generated-sources/r" \
  --extra-packages "$(paste -sd: "$libs/packages.txt")" \
  "${lib_res[@]}" -R "$out/res-flat/app.flata"
cat > "$out/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/app.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$out/merged-assets
android_custom_package=deen.app.mrschak.myhalalscanner
PROPS
