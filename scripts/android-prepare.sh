#!/usr/bin/env bash
# Maven has no Android plugin here: unpack the AARs' classes onto the class paths, link the app's
# resources with the libraries' through Debian's aapt, compile the R classes, and tell Robolectric
# where the manifest and resource APK are. Run by maven-antrun-plugin in generate-sources.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-res" "$T/generated-sources/r" "$T/r-classes"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar-res" "$T/generated-sources/r" "$T/r-classes"

unpack() { # aar dir, class folder
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    local name work
    name=$(basename "$aar" .aar); work="$T/aar-res/$name"
    mkdir -p "$work"
    unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml -d "$work" 2>/dev/null || true
    for jar in "$work"/classes.jar "$work"/libs/*.jar; do
      # exit 11: the jar holds nothing but its manifest
      if [ -e "$jar" ]; then unzip -qo "$jar" -x 'META-INF/MANIFEST.MF' -d "$2" 2>/dev/null || [ $? -eq 11 ]; fi
    done
    rm -rf "$work/classes.jar" "$work/libs"
  done
}
unpack "$T/aars/main" "$T/classes"
unpack "$T/aars/test" "$T/test-classes"

# aapt v1 reads neither <id name=…/> in library values nor attributes newer than API 29.
res_args=(); packages=()
for work in "$T"/aar-res/*; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
  [ -d "$work/res" ] && [ -n "$(ls -A "$work/res")" ] || continue
  find "$work/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e '/<attr[^>]*name="android:lStar"/d' -e 's/ android:lStar="[^"]*"//g' {} +
  res_args+=(-S "$work/res")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx 'alvizo.pewang.company' | paste -sd: -)

# Library manifests are not merged: the tests' manifest adds the Activity that Compose tests host.
# Robolectric reads the manifest linked into the resource APK, so aapt links that one.
mkdir -p "$T/tm"
sed 's|</application>|    <activity android:name="androidx.activity.ComponentActivity" android:exported="false" />\n    </application>|' \
  src/main/AndroidManifest.xml > "$T/tm/AndroidManifest.xml"

aapt package -f -m --auto-add-overlay --non-constant-id -M "$T/tm/AndroidManifest.xml" \
  -S src/main/res "${res_args[@]}" -I "$FRAMEWORK" -F "$T/resources.ap_" \
  -J "$T/generated-sources/r" --extra-packages "$extra"
javac -nowarn -d "$T/classes" $(find "$T/generated-sources/r" -name '*.java')

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$T/tm/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=alvizo.pewang.company
PROPS
