#!/usr/bin/env bash
# Puts each AAR's classes on the class path and makes R and the resource apk with Debian's aapt.
# Run by Maven (exec-maven-plugin, generate-sources) from the project folder; $1 is framework-res.apk.
set -euo pipefail
framework=$1
target=target
rm -rf "$target/aar-res" && mkdir -p "$target/aar-res" "$target/classes" "$target/test-classes"
res_args=() packages=()
unpack() { # aar, class folder
    local aar=$1 out=$2 tmp
    tmp=$(mktemp -d)
    unzip -q -o "$aar" -d "$tmp"
    [ -f "$tmp/classes.jar" ] && unzip -q -o "$tmp/classes.jar" -d "$out"
    for jar in "$tmp"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"; done
    if [[ $(basename "$aar") == androidx.core.core-* ]]; then
        # androidx.core's resources are support-compat's under the AndroidX name (some attrs with other formats,
        # which aapt refuses as duplicates): leave them out and make androidx.core.R from support-compat's.
        packages+=(androidx.core)
    elif [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
        mv "$tmp/res" "$target/aar-res/$(basename "$aar" .aar)"
        res_args+=(-S "$target/aar-res/$(basename "$aar" .aar)")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1)")
    fi
    rm -rf "$tmp"
}
for aar in "$target"/aars/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aars/test/*.aar; do
    [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done
mkdir -p "$target/generated-sources/aapt"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res_args[@]}" ${extra:+--extra-packages "$extra"} \
    -J "$target/generated-sources/aapt" -F "$target/resources.ap_"
# Robolectric reads the manifest and the resource apk from here.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.norriro.rxjava
PROPS
