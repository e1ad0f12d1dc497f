#!/usr/bin/env bash
# Builds the Android side that Maven can't: unpacks the AndroidX AARs' classes into
# target/classes, compiles and links every resource with Debian's aapt2 (ids pinned to
# the hand-written R.java), compiles the libraries' R classes and tells Robolectric
# where the resource apk is.
set -euo pipefail
cd "$(dirname "$0")/.."
T="${APP_BUILD_DIR:-target}"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_R=src/main/java/com/belreria/generationisle/R.java
rm -rf "$T/aar" "$T/res" "$T/gen"
mkdir -p "$T/aar" "$T/res" "$T/gen" "$T/classes/com/android/tools"

packages=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$T/classes" -x 'META-INF/MANIFEST.MF' 2>/dev/null; fi
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # API 29's framework doesn't know android:lStar (androidx.core >= 1.7).
    grep -rl 'name="android:lStar"' "$dir/res" | xargs -r sed -i '/name="android:lStar"/d' || true
    aapt2 compile --dir "$dir/res" -o "$T/res/$name.zip"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt2 compile --dir src/main/res -o "$T/res/app.zip"

# Stable ids from R.java: "package:type/name = 0x7f......" (styles are dotted in res).
awk '/static final class/ { type = $5 }
     /public static int/ { name = $4; id = $6; sub(/;.*/, "", id)
       if (type == "style") gsub(/_/, ".", name)
       print "com.belreria.generationisle:" type "/" name " = " id }' "$APP_R" > "$T/res/stable-ids.txt"

overlays=()
for z in "$T"/res/*.zip; do [ "$z" != "$T/res/app.zip" ] && overlays+=(-R "$z"); done
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$FRAMEWORK" --auto-add-overlay --manifest src/main/AndroidManifest.xml \
  --stable-ids "$T/res/stable-ids.txt" --extra-packages "$extra" --java "$T/gen" \
  -o "$T/resources.ap_" "${overlays[@]}" -R "$T/res/app.zip"

rm -f "$T/gen/com/belreria/generationisle/R.java"
core_r="$T/gen/androidx/core/R.java"
if [ -f "$core_r" ]; then
  idx=$(sed -n 's/.*int ColorStateListItem_lStar=\([0-9]*\);.*/\1/p' "$core_r" | head -1)
  if [ -n "$idx" ]; then sed -i "s/\(public static final int ColorStateListItem_lStar=$idx;\)/\1\n    public static final int ColorStateListItem_android_lStar=$idx;/" "$core_r"; fi
fi
find "$T/gen" -name R.java > "$T/res/r-sources.txt"
"${JAVA_HOME:+$JAVA_HOME/bin/}javac" -nowarn -d "$T/classes" @"$T/res/r-sources.txt"

cat > "$T/classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$(cd "$T" && pwd)/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.belreria.generationisle
EOF
