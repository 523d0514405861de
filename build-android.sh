#!/usr/bin/env bash
# Unpacks the support library AARs, puts their classes on the class path and makes the R classes
# of the app and of each AAR with Debian's aapt. Called by Maven with the build directory.
set -euo pipefail
BUILD="$1"
ROOT="$(pwd)"
PACKAGE=com.calvotro.coldplaymusic.cold_play_song.coldplay
rm -rf "$BUILD/aar-unpacked" "$BUILD/generated-sources/r"
mkdir -p "$BUILD/aar-unpacked" "$BUILD/classes" "$BUILD/test-aar-classes" "$BUILD/generated-sources/r" "$BUILD/test-classes/com/android/tools"
res_args=()
packages=()
for aar in "$BUILD"/aars/*.aar "$BUILD"/test-aars/*.aar; do
    [ -f "$aar" ] || continue
    case "$aar" in "$BUILD"/test-aars/*) [ -f "$BUILD/aars/$(basename "$aar")" ] && continue;; esac
    dir="$BUILD/aar-unpacked/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    target="$BUILD/classes"
    case "$aar" in "$BUILD"/test-aars/*) target="$BUILD/test-aar-classes";; esac
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$ROOT/src/main/AndroidManifest.xml" \
    -S "$ROOT/src/main/res" "${res_args[@]}" \
    -A "$ROOT/src/main/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$BUILD/generated-sources/r" \
    --extra-packages "$extra" \
    -F "$BUILD/resources.ap_"
cat > "$BUILD/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$BUILD/resources.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_custom_package=$PACKAGE
PROPS
