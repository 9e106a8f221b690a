#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after copy-dependencies put the AARs in
# target/aar/main (compile+runtime scope) and target/aar/all (incl. test scope).
#  1. unpack AAR classes.jar (+ libs/*.jar): main-scope -> target/classes, test-only -> target/test-classes
#  2. aapt (v1): compile app res + all AAR res into target/app-resources.apk, R.java for app + every lib package
#  3. write com/android/tools/test_config.properties for Robolectric (binary resources)
#  4. build the native stand-in (gcc) into target/native
set -euo pipefail
BASE=$1; OUT=$2; APP_PKG=$3; JHOME=$4
FW=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install -y android-framework-res" >&2; exit 1; }

X=$OUT/aar/x; rm -rf "$X"; mkdir -p "$X" "$OUT/classes" "$OUT/test-classes" "$OUT/generated-sources/r"
unpack_classes() { # aar dest
  local d=$X/$(basename "$1" .aar)
  mkdir -p "$d"; unzip -q -o "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$2"; fi
  done
  true
}
RES_ARGS=(); PKGS=()
for aar in "$OUT"/aar/main/*.aar; do
  unpack_classes "$aar" "$OUT/classes"
  d=$X/$(basename "$aar" .aar)
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "$d/res"); PKGS+=("$pkg")
  elif [ -s "$d/R.txt" ]; then PKGS+=("$pkg"); fi   # no res, but its code may use its (transitive) R
done
for aar in "$OUT"/aar/all/*.aar; do
  [ -f "$OUT/aar/main/$(basename "$aar")" ] || unpack_classes "$aar" "$OUT/test-classes"
done
# aapt v1 compatibility patches on the unpacked copies of the AAR resources
for r in "$X"/*/res; do
  find "$r" -name '*.xml' -path '*/values*' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g'
  # aapt2 accepts forward @id/ refs to ids declared later; aapt v1 needs @+id/
  find "$r" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r sed -i -e 's#="@id/#="@+id/#g'
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd: -)

ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FW" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" "${ASSETS[@]}" \
  --extra-packages "$EXTRA" \
  -J "$OUT/generated-sources/r" -F "$OUT/app-resources.apk"
set +x
mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$OUT/app-resources.apk
android_custom_package=$APP_PKG
PROPS

# native stand-in (stubs/native): one source, built under each library name the code loads
mkdir -p "$OUT/native"
for lib in AESEN ded dec; do
  gcc -shared -fPIC -O2 -I"$JHOME/include" -I"$JHOME/include/linux" \
      -o "$OUT/native/lib$lib.so" "$BASE"/stubs/native/*.c
done
echo "android-prep: $(ls "$OUT"/aar/main | wc -l) main AARs, $(echo "$EXTRA" | tr ':' '\n' | wc -l) R packages"
