#!/usr/bin/env bash
# Runs in generate-sources. Input: target/aars/{compile,test}/*.aar (copied by maven-dependency-plugin).
#  1. each AAR's classes.jar (and libs/*.jar) -> target/classes (compile scope) or target/test-classes (test scope)
#  2. aapt (v1): resource APK from src/main/res + every AAR's res/, R.java for every library package
#     that has resources, the app's own R is dropped after checking the hand-kept one against it
#  3. Robolectric's com/android/tools/test_config.properties -> target/test-classes
set -euo pipefail
T=$(realpath "$1"); P=$(realpath "$(dirname "$0")/..")
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$P/src/main/AndroidManifest.xml" | head -1)
X=$T/aar-x; A=$T/aapt; G=$T/generated-sources/aapt
rm -rf "$X" "$A" "$G"; mkdir -p "$X" "$A/gen" "$A/assets" "$G" "$T/classes" "$T/test-classes"

res_args=(); pkgs=()
for scope in compile test; do
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  for aar in "$T/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=$X/$(basename "$aar" .aar); mkdir -p "$d"; (cd "$d" && jar xf "$aar")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$out" && jar xf "$j"); done
    [ -d "$d/assets" ] && cp -r "$d/assets/." "$A/assets/"
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # aapt v1 predates the <id name="x"/> shorthand: rewrite it to <item type="id" name="x"/>
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      res_args+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
  done
done
rm -rf "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"

# android:lStar stub (see build/lstar-stub/res/values/values.xml)
aapt package -f -x -M "$P/build/lstar-stub/AndroidManifest.xml" -S "$P/build/lstar-stub/res" -F "$A/lstar-stub.apk"

# "merged" manifest: the app's, plus the ComponentActivity that ui-test-manifest declares (for createComposeRule())
if [ -f "$T/aars/test/androidx.compose.ui.ui-test-manifest.aar" ]; then
  sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true" />\n    </application>#' \
    "$P/src/main/AndroidManifest.xml" > "$A/AndroidManifest.xml"
else
  cp "$P/src/main/AndroidManifest.xml" "$A/AndroidManifest.xml"
fi
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$A/AndroidManifest.xml" -S "$P/src/main/res" "${res_args[@]}" \
  -I "$FW" -I "$A/lstar-stub.apk" \
  --extra-packages "$extra" -J "$A/gen" --output-text-symbols "$A" \
  -F "$A/resources.ap_" 2> >(grep -v -e 'ResTable_typeSpec entry count inconsistent' -e 'is beyond type entryCount' >&2)

# the app's R is hand-kept in src/main/java: check it against aapt's, then drop aapt's
app_r=$A/gen/${APP_PKG//.//}/R.java
# the hand-kept R declares `public static int` and names ids with no resource here: each one aapt
# gives too must have the same value
fields() { awk '/static final class /{c=$5} /static (final )?int [A-Za-z_0-9]+ *= *0x/{sub(/.*static (final )?int /,""); gsub(/[ ;]/,""); print c"."$0}' "$1"; }
bad=$(awk -F= 'NR==FNR{id[$1]=$2;next} ($1 in id) && id[$1]!=$2' <(fields "$app_r") <(fields "$P/src/main/java/${APP_PKG//.//}/R.java"))
if [ -n "$bad" ]; then echo "hand-kept R differs from aapt's ids:" >&2; echo "$bad" >&2; exit 1; fi
rm "$app_r"
cp -r "$A/gen/." "$G/"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$A/resources.ap_
android_merged_manifest=$A/AndroidManifest.xml
android_merged_assets=$A/assets
android_custom_package=$APP_PKG
PROPS
echo "android-build: ${#pkgs[@]} library R packages, apk $(stat -c %s "$A/resources.ap_") bytes"
