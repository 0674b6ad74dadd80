#!/usr/bin/env bash
# Android resources for the Maven build.
# Runs in generate-sources (maven-antrun-plugin), after maven-dependency-plugin copied the AARs
# to $TARGET/aar/main/<groupId>.<artifactId>.aar and $TARGET/aar/all/ (main + test).
#  - unpacks each AAR (antrun then unzips their classes.jar onto the class path);
#  - aapt (Debian's, linked against Debian's framework-res.apk) makes R.java for the app and for
#    every AAR package that has R symbols, and a resources apk that Robolectric loads;
#  - writes com/android/tools/test_config.properties, which Robolectric reads from the test class path.
set -euo pipefail
: "${AAPT:=aapt}" "${FRAMEWORK_RES:=/usr/share/android-framework-res/framework-res.apk}"
: "${BASEDIR:?}" "${TARGET:?}" "${TEST_CLASSES:?}" "${APP_PACKAGE:?}"
command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

# unpack each AAR into a directory of its own: target/aar/main/<artifactId>/ for compile+runtime,
# target/aar/test/<artifactId>/ for the test-only ones (those in aar/all but not in aar/main)
unpack() { # aar dir
  [ -d "$2" ] && [ "$2" -nt "$1" ] && return 0
  rm -rf "$2"; mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}
for a in "$TARGET"/aar/main/*.aar; do [ -f "$a" ] && unpack "$a" "${a%.aar}"; done
for a in "$TARGET"/aar/all/*.aar; do
  n=$(basename "$a" .aar)
  [ -f "$TARGET/aar/main/$n.aar" ] || unpack "$a" "$TARGET/aar/test/$n"
done

MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
OUT=$TARGET/android
R_DIR=$TARGET/generated-sources/r
rm -rf "$OUT" "$R_DIR"; mkdir -p "$OUT/res" "$R_DIR"

res_args=(-S "$BASEDIR/src/main/res")
pkgs=()
for d in "$TARGET"/aar/main/*/ "$TARGET"/aar/test/*/; do
  d=${d%/}; [ -d "$d" ] || continue
  name=$(basename "$(dirname "$d")")-${d##*/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # copy, so that values aapt 1 (API 29 framework) cannot link can be filtered out
    cp -r "$d/res" "$OUT/res/$name"
    res_args+=(-S "$OUT/res/$name")
  fi
  if [ -s "$d/R.txt" ]; then
    pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')
    [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] && pkgs+=("$pkg")
  fi
done
# aapt 1 (Debian's) cannot read some aapt2-era values: rewrite them
#   <id name="x"/>             -> <item type="id" name="x"/>
#   <attr name="android:lStar"/> (API 31, newer than the API 29 framework-res.apk) -> dropped
find "$OUT/res" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr name="android:lStar"[[:space:]]*/>##g'

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${res_args[@]}" \
  -I "$FRAMEWORK_RES" \
  --min-sdk-version 24 --target-sdk-version 34 \
  ${extra:+--extra-packages "$extra"} \
  -J "$R_DIR" -F "$OUT/resources.ap_"
# the app's own R is src/main/java/iq/ailati/app/R.java (ids pinned by res/values/public.xml)
rm -f "$R_DIR/${APP_PACKAGE//.//}/R.java"

mkdir -p "$TEST_CLASSES/com/android/tools"
cat > "$TEST_CLASSES/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PACKAGE
PROPS
echo "aapt: R for $APP_PACKAGE and ${#pkgs[@]} AAR packages; $OUT/resources.ap_"
