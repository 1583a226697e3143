#!/usr/bin/env bash
# Build helper (not the app's code): the Android packaging steps that Maven has no plugin for.
# Run by the pom at generate-sources, after the AARs and jars are copied to target/libs:
# - unpacks their classes into target/classes, where javac and the tests find them (Maven puts
#   neither an AAR's classes.jar nor a generated jar on its class paths);
# - copies Capacitor's and SocialLogin's Java sources from node_modules to generated sources;
# - links the app's, Capacitor's, SocialLogin's and the AARs' resources and assets with Debian's
#   aapt into target/resources.ap_, which Robolectric loads, and generates the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
SL=node_modules/@capgo/capacitor-social-login/android/src
GEN=$T/generated-sources/android
rm -rf "$T/aar" "$T/assets" "$T/attrs" "$GEN"
mkdir -p "$T/aar" "$T/classes" "$T/assets" "$T/attrs/res/values" "$GEN"

res=(-S src/main/res -S $CAP/res -S $SL/main/res)
packages=com.getcapacitor.android:ee.forgr.capacitor.social.login
for lib in "$T"/libs/*; do
  jars=("$lib")
  if [[ $lib == *.aar ]]; then
    d=$T/aar/$(basename "$lib" .aar)
    unzip -qo "$lib" -d "$d"
    jars=("$d"/classes.jar "$d"/libs/*.jar)
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [[ -d $d/res ]]; then
      # aapt v1 reads ids declared as <item type="id">, not as <id>.
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
      res+=(-S "$d/res")
    fi
  fi
  for jar in "${jars[@]}"; do [[ -f $jar ]] && unzip -qo "$jar" -d "$T/classes"; done
done
# A module descriptor in the class output would make javac compile the sources as that module.
rm -f "$T/classes/module-info.class"

cp -r $CAP/java/. $SL/main/java/. $SL/facebookDisabled/java/. "$GEN"
# SocialLogin 8.5.10 was built against credentials 1.5.0, whose Kotlin-internal name for this
# method differs from 1.6.0's, the version served here.
sed -i 's/createFrom\$credentials_release/createFrom$credentials/' \
  "$GEN/ee/forgr/capacitor/social/login/GoogleRestoreCredentialHelper.java"

# Debian's framework-res.apk predates five framework attributes that the AARs use; a resource-only
# "android" package declares them at their real ids.
echo '<manifest package="android"/>' > "$T/attrs/AndroidManifest.xml"
cat > "$T/attrs/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <attr name="windowSplashScreenBackground" format="color"/>
  <attr name="windowSplashScreenAnimatedIcon" format="reference"/>
  <attr name="windowSplashScreenAnimationDuration" format="integer"/>
  <attr name="windowSplashScreenIconBackgroundColor" format="color"/>
  <public type="attr" name="lStar" id="0x01010647"/>
  <public type="attr" name="windowSplashScreenBackground" id="0x0101062c"/>
  <public type="attr" name="windowSplashScreenAnimatedIcon" id="0x0101062d"/>
  <public type="attr" name="windowSplashScreenAnimationDuration" id="0x0101062e"/>
  <public type="attr" name="windowSplashScreenIconBackgroundColor" id="0x01010630"/>
</resources>
XML
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# aapt's many warnings go to a log, shown only when it fails.
aapt_package() { aapt package "$@" > "$T/aapt.log" 2>&1 || { cat "$T/aapt.log"; exit 1; }; }
aapt_package -f -x -M "$T/attrs/AndroidManifest.xml" -S "$T/attrs/res" -I $FRAMEWORK -F "$T/attrs.apk"

cp -r src/main/assets/. $CAP/assets/. "$T/assets"
aapt_package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  -A "$T/assets" -I $FRAMEWORK -I "$T/attrs.apk" -J "$GEN" -F "$T/resources.ap_" \
  --extra-packages "$packages"
# The app's own R is the committed src/main/java/ir/evnerio/shabneshin/R.java.
rm "$GEN/ir/evnerio/shabneshin/R.java"

mkdir -p "$T/test-classes/com/android/tools"
echo "android_resource_apk=$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
