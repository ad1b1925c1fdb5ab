#!/usr/bin/env bash
# Turns the AARs that Maven copied to target/aar into what the Java build and Robolectric read:
# their classes into target/classes (Maven puts no AAR on a class path), their resources with the
# app's through Debian's aapt2 into target/resources.ap_ and the R classes into target/generated-sources/r,
# and com/android/tools/test_config.properties on the test class path.
set -euo pipefail
top=$(pwd)
t=$top/target
rm -rf "$t/aar-unpacked" "$t/generated-sources/r"
mkdir -p "$t/aar-unpacked" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
overlays=()
packages=()
for aar in "$t"/aar/*.aar; do
    dir=$t/aar-unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$t/classes" && jar xf "$jar")
    done
    if [ -d "$dir/res" ]; then
        aapt2 compile --dir "$dir/res" -o "$dir/res.zip"
        overlays+=(-R "$dir/res.zip")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt2 compile --dir "$top/src/main/res" -o "$t/aar-unpacked/app.zip"
aapt2 link --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    --manifest "$top/src/main/AndroidManifest.xml" "${overlays[@]}" -R "$t/aar-unpacked/app.zip" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" --java "$t/generated-sources/r" -o "$t/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$t/resources.ap_" "$top/src/main/AndroidManifest.xml" \
    > "$t/test-classes/com/android/tools/test_config.properties"
