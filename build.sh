#!/usr/bin/env bash
# Run by pom.xml before compiling: unpacks the AARs (their classes go to target/classes), links the
# app's, Capacitor's and the AARs' resources with Debian's aapt, tells Robolectric where the
# outputs are, and makes the update server stand-in's certificate.
set -e
shopt -s nullglob
app=$PWD/src/main cap=$PWD/node_modules/@capacitor/android/capacitor/src/main
cd target
rm -rf lib assets generated-sources/r
mkdir -p lib classes assets generated-sources/r test-classes/com/android/tools
res=() packages=com.getcapacitor.android
for aar in aar/*.aar; do
  dir=lib/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do unzip -qo "$jar" -d classes; done
  packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
  [ -d "$dir/res" ] || continue
  # This aapt wants <item type="id"> for <id>, and its framework (API 29) has no android:lStar
  find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/"android:lStar"/d' {} +
  res+=(-S "$dir/res")
done
cp -r "$app/assets/." "$cap/assets/." assets/
aapt package -f -m --auto-add-overlay -M "$app/AndroidManifest.xml" -S "$app/res" -S "$cap/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -J generated-sources/r -A assets -F app.ap_
# src/main/java holds the app's own R
rm generated-sources/r/com/gartevel/nexo/R.java
cat > test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$app/AndroidManifest.xml
android_resource_apk=$PWD/app.ap_
android_merged_assets=$PWD/assets
android_custom_package=com.gartevel.nexo
EOF
[ -f updates.p12 ] || keytool -genkeypair -keystore updates.p12 -storepass updates -alias updates -keyalg RSA \
  -dname CN=updates.example -ext san=dns:updates.example -validity 3650 2>/dev/null
