#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that it listed (classes onto the class path,
# res/ into aapt), generates R with aapt and hands the resources to Robolectric.
set -euo pipefail
t=$PWD/target
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() pkgs=()

unpack() { # $1: the file listing AARs, $2: where their classes go
    for aar in $(tr ':' ' ' < "$1"); do
        d=$t/aar/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] && (cd "$2" && unzip -qo "$jar")
        done
        if [ "$2" = "$t/classes" ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
            res+=(-S "$d/res")
            pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
            # androidx.fragment's R is committed in src/main/java
            [ "$pkg" = androidx.fragment ] || pkgs+=("$pkg")
        fi
    done
}
unpack "$t/aars-main.txt" "$t/classes"
unpack "$t/aars-test.txt" "$t/test-classes"

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.zenvanex.pollnest
EOF
