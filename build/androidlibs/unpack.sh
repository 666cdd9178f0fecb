#!/usr/bin/env bash
# Unpacks the copied libraries in $1/deps: every jar, and each AAR's classes.jar and libs/*.jar, into
# $1/classes; compiles each AAR's resources with aapt2 into $1/flata and lists its package in
# $1/packages.txt (the app's link makes R classes for them); gathers AAR assets in $1/assets.
set -euo pipefail
out=$1
stamp=$out/unpacked.stamp
[ -f "$stamp" ] && [ -z "$(find "$out/deps" -newer "$stamp" -type f)" ] && exit 0
rm -rf "$out/aar" "$out/flata" "$out/assets" "$out/packages.txt"
mkdir -p "$out/classes" "$out/aar" "$out/flata" "$out/assets"
: > "$out/packages.txt"
for f in "$out"/deps/*; do
  name=$(basename "$f")
  case "$name" in
    *.jar) unzip -qo "$f" -x 'META-INF/*' 'module-info.class' -d "$out/classes" ;;
    *.aar)
      d=$out/aar/${name%.aar}
      mkdir -p "$d"; unzip -qo "$f" -d "$d"
      [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x 'META-INF/*' 'module-info.class' -d "$out/classes"
      for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d "$out/classes"; done
      [ -d "$d/assets" ] && cp -r "$d/assets/." "$out/assets/"
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      [ -n "$pkg" ] && echo "$pkg" >> "$out/packages.txt"
      # The support library 27 resources clash with androidx's; their R classes still come from the link.
      case "$name" in appcompat-v7-*|recyclerview-v7-*|support-*|animated-vector-drawable-*) continue ;; esac
      if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        aapt2 compile --dir "$d/res" -o "$out/flata/${name%.aar}.flata"
      fi ;;
  esac
done
sort -u -o "$out/packages.txt" "$out/packages.txt"
touch "$stamp"
