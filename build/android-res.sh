#!/usr/bin/env bash
# Run by Maven (generate-sources) after the AARs are copied to target/aar: unpacks each AAR, puts
# its classes where javac and surefire see them (target/classes), links the app's, the AARs' and
# Capacitor's resources with Debian's aapt into target/resources.ap_ with the libraries' R classes,
# and writes the test_config.properties that tells Robolectric where the linked app is.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
cap=$base/node_modules/@capacitor/android/capacitor/src/main
[ -d "$cap" ] || { echo "Capacitor is missing: run npm ci" >&2; exit 1; }

rm -rf target/aar-x target/generated-sources/r
mkdir -p target/aar-x target/classes target/generated-sources/r target/test-classes/com/android/tools
res=()
pkgs=(com.getcapacitor.android)
for aar in target/aar/*.aar; do
  d=target/aar-x/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d target/classes
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done

# aapt 10 wants <item type="id"> for <id>, and does not know android:lStar (API 31).
grep -rlE '<id name=|"android:lStar"' target/aar-x/*/res | xargs -r sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\s*\/>/d'

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -S "$cap/res" -A "$cap/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
  -F target/resources.ap_ -J target/generated-sources/r
# The app's own R is the committed one.
rm target/generated-sources/r/mx/beltazo/gastos/R.java

cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$base/target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$cap/assets
android_custom_package=mx.beltazo.gastos
PROPS
