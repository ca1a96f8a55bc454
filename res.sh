#!/bin/bash
# Unpacks each AAR that Maven copied to target/aar, puts its classes into target/classes,
# then makes the R classes (target/r) and the resource APK (target/profiler.ap_) with aapt.
set -e
cd target
mkdir -p classes r
res=()
packages=()
for aar in aar/*.aar; do
    lib=libs/$(basename "$aar" .aar)
    mkdir -p "$lib"
    (cd "$lib" && jar xf "../../$aar")
    [ -f "$lib/classes.jar" ] && (cd classes && jar xf "../$lib/classes.jar")
    [ -d "$lib/res" ] && res+=(-S "$lib/res")
    [ -s "$lib/R.txt" ] && packages+=($(grep -o 'package="[^"]*"' "$lib/AndroidManifest.xml" | head -1 | cut -d'"' -f2))
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F profiler.ap_
