#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources).
# Inputs : target/aar/runtime/*.aar  (compile+runtime scope AARs, copied by dependency:copy-dependencies)
#          target/aar/test/*.aar     (all AARs incl. test scope)
#          src/main/{AndroidManifest.xml,res,assets}
# Outputs: target/classes/        <- classes.jar (+ libs/*.jar) of every runtime AAR
#          target/test-classes/   <- classes of test-only AARs (androidx.test:monitor, ...)
#          target/generated-sources/r/  R.java for the app and for every AAR package
#          target/android/resources.ap_  compiled resources + binary manifest + assets
#          target/test-classes/com/android/tools/test_config.properties (read by Robolectric)
set -euo pipefail
BASE=${1:?basedir}; PKG=${2:?package}; FRAMEWORK_RES=${3:-/usr/share/android-framework-res/framework-res.apk}
T=$BASE/target
command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

U=$T/aar/unpacked; rm -rf "$U" "$T/generated-sources/r" "$T/android"; mkdir -p "$U" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/android"

RES_DIRS=(); PKGS=()
for aar in "$T"/aar/test/*.aar; do
  name=$(basename "$aar" .aar); d=$U/$name
  unzip -q -o "$aar" -d "$d"
  if [ -f "$T/aar/runtime/$name.aar" ]; then out=$T/classes; else out=$T/test-classes; fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$out"
  done
  if [ -f "$T/aar/runtime/$name.aar" ]; then
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && RES_DIRS+=("$d/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ -s "$d/R.txt" ] && PKGS+=("$p=$d/R.txt")
  fi
done

# make AGP-merged AAR resources digestible for aapt v1
java "$BASE/tools/AarResFix.java" "${RES_DIRS[@]}"
RES_ARGS=(); for r in "${RES_DIRS[@]}"; do RES_ARGS+=(-S "$r"); done

# manifest: substitute ${package} placeholder (Gradle would do this in the manifest merger)
sed "s/\${package}/$PKG/g" "$BASE/src/main/AndroidManifest.xml" > "$T/android/AndroidManifest.xml"

# framework-res.apk is API 29: declare-styleables in AARs also use android:lStar (API 31, id 0x01010647).
# aapt v1 merges a second package "android" (-x => id 0x01) given with -I into the same package group,
# so a stub that pins only the missing attrs to their real ids makes R/styleable generation work.
FW=$T/android/framework-stub; mkdir -p "$FW/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$FW/AndroidManifest.xml"
cat > "$FW/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$FW/AndroidManifest.xml" -S "$FW/res" -F "$FW/stub.apk"

ASSETS=(); [ -d "$BASE/src/main/assets" ] && ASSETS=(-A "$BASE/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$T/android/AndroidManifest.xml" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" "${ASSETS[@]}" \
  -I "$FRAMEWORK_RES" -I "$FW/stub.apk" \
  --output-text-symbols "$T/android" \
  -J "$T/generated-sources/r" \
  -F "$T/android/resources.ap_"

# R classes for the AAR packages (AAR jars carry none), ids from the app's table
java "$BASE/tools/LibRGen.java" "$T/android/R.txt" "$T/generated-sources/r" "${PKGS[@]}"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$T/android/AndroidManifest.xml
android_resource_apk=$T/android/resources.ap_
android_custom_package=$PKG
PROPS
