#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars (main) and target/aars-test (test only),
# puts their classes where javac and Surefire see them, and has Debian's aapt make the R classes
# (app, library and every AAR package with resources) and the resource package Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar-unpacked $t/generated-sources/r
mkdir -p $t/aar-unpacked $t/classes $t/test-classes $t/generated-sources/r
res_args=()
packages=com.jalletec.chatlibrary
unpack() { # aar, classes dir
    local name dir
    name=$(basename "$1" .aar)
    dir=$t/aar-unpacked/$name
    mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qqo "$jar" -d "$2" -x 'META-INF/*'
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
}
for aar in $t/aars/*.aar; do unpack "$aar" $t/classes; done
for aar in $t/aars-test/*.aar; do
    [ -f "$t/aars/$(basename "$aar")" ] || unpack "$aar" $t/test-classes
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res_args[@]}" \
    -J $t/generated-sources/r \
    --extra-packages "$packages" \
    -F $t/resources.ap_
