#!/usr/bin/env bash
# Android build steps that Maven has no plug-in for, run by pom.xml at generate-sources:
# unpacks the AARs that target/aars holds, puts their classes in target/classes, compiles the
# app's and the AARs' resources with aapt into target/resources.ap_ with an R class for each
# library, and tells Robolectric where the compiled resources and the manifest are.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
rm -rf "$target/aar" "$target/generated-sources/aapt"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/aapt" \
    "$target/test-classes/com/android/tools"

res_dirs=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 does not take <id name="x"/> in values files.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec \
            sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
        res_dirs+=(-S "$dir/res")
        package=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        # androidx.recyclerview.R is part of the sources.
        [ "$package" != androidx.recyclerview ] && packages+=("$package")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -M src/main/AndroidManifest.xml "${res_dirs[@]}" --auto-add-overlay \
    --extra-packages "$extra" -I "$target/android-aapt.jar" \
    -J "$target/generated-sources/aapt" -F "$target/resources.ap_"
# The app's own R is part of the sources, with the ids that res/values/public.xml keeps.
rm -f "$target/generated-sources/aapt/com/example/telnoto/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.example.telnoto
EOF
