#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar-files (classes into target/classes, res for aapt),
# then links all resources with Debian's aapt: R classes for the app and each library, the resource
# apk, and the config that Robolectric reads from the test class path.
set -euo pipefail
base=$1
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
splash=$base/node_modules/react-native-splash-screen/android/src/main
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=(-S "$base/src/main/res")
packages=(com.dalsano.monex_boom_white_label_api org.devio.rn.splashscreen)
for aar in "$target"/aar-files/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -x 'jni/*' 'prefab/*' 'modules/*' -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' 'module-info.class' -d "$target/classes"
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects <id name=".."/> and a format on an android: attr inside a declare-styleable
    find "$dir/res" -path '*/values*/*.xml' -exec perl -0pi -e \
      's/<id name=/<item type="id" name=/g; s/(<attr) format="[^"]*"( name="android:[^"]*")/$1$2/g; s/(<attr name="android:[^"]*") format="[^"]*"/$1/g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(perl -ne 'print $1 if /package="([^"]+)"/' "$dir/AndroidManifest.xml")")
  fi
done

# react-native-splash-screen: its placeholder layout item clashes with the app's launch_screen
mkdir -p "$target/aar/splash/res/values"
cp "$splash"/res/values/strings.xml "$splash"/res/values/styles.xml "$target/aar/splash/res/values/"
res_args+=(-S "$target/aar/splash/res")

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${res_args[@]}" -A "$base/src/main/assets" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.pellazo.mba
PROPS
