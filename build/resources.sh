#!/bin/bash
# Android resource step of the Maven build: unpacks the support-library AARs that
# maven-dependency-plugin copied to target/aar (classes into target/classes, res/ for aapt),
# runs Debian's aapt to make R for the app and each library package, writes BuildConfig
# and the test_config.properties through which Robolectric finds the resources.
set -e
cd "$(dirname "$0")/.."
T="$PWD/target"
GEN="$T/generated-sources/android"
rm -rf "$T/aar-res" "$GEN" && mkdir -p "$T/aar-res" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"
SRES=()
PKGS=
for aar in "$T"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar-res/$name"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$T/classes"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        SRES+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        PKGS="${PKGS:+$PKGS:}$pkg"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${SRES[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$GEN" --extra-packages "$PKGS" -F "$T/app.ap_"
mkdir -p "$GEN/com/huijifen/android"
cat > "$GEN/com/huijifen/android/BuildConfig.java" <<JAVA
package com.huijifen.android;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
JAVA
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.huijifen.android
PROPS
