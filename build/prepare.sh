#!/bin/bash
# Unpacks the support library's AARs (classes onto the class path, res/ for aapt), then has
# Debian's aapt generate R and pack the resource package that Robolectric loads.
set -e
cd "$(dirname "$0")/.."
out=$1
rm -rf "$out/aar" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res=()
for aar in "$out"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$out/aar/$name"
    unzip -q -o "$out/aar/$name/classes.jar" -d "$out/classes"
    if [ -n "$(ls -A "$out/aar/$name/res" 2>/dev/null)" ]; then res+=(-S "$out/aar/$name/res"); fi
done
aapt package -f -m --auto-add-overlay -J "$out/generated-sources/r" -M src/main/AndroidManifest.xml \
    -S src/main/res "${res[@]}" -A src/main/assets -F "$out/resources.ap_" \
    --extra-packages android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat \
    -I /usr/share/android-framework-res/framework-res.apk
cat > "$out/generated-sources/r/com/ralbedor/songs/beehits/BuildConfig.java" <<JAVA
package com.ralbedor.songs.beehits;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.ralbedor.songs.beehits";
}
JAVA
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=com.ralbedor.songs.beehits
PROPS
