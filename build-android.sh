#!/usr/bin/env bash
# Android build step, run by Maven (antrun, generate-sources) from the project's root:
# unpacks the libraries' AARs that Maven copied to target/aars, puts their classes on the class
# path, and makes R (app and libraries) and the resources apk with Debian's aapt. It also writes
# the test config that tells Robolectric where the manifest and the resources apk are.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
PACKAGE=cz.peldedex.contracts.android.meditationeasy

unpack() { # $1 = main | test, $2 = folder the classes go to
    mkdir -p "$2"
    for aar in $(cd "$T/aars/$1" && find . -name '*.aar' | sort); do
        local dir="$T/aar/$1/$(echo "${aar#./}" | tr '/' '_')"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            unzip -q -o "$T/aars/$1/$aar" -d "$dir"
            for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
                # exit code 11: a jar holding nothing but META-INF
                [ ! -f "$jar" ] || unzip -q -o "$jar" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]
            done
        fi
    done
}
unpack main "$T/classes"
unpack test "$T/test-classes"

res=()
packages=""
for dir in "$T"/aar/main/*; do
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    packages="$packages:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
done
packages=$(echo "${packages#:}" | tr ':' '\n' | sort -u | paste -sd: -)

mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
    -S src/main/res "${res[@]}" -A src/main/assets -J "$T/generated-sources/r" \
    -F "$T/resources.ap_" --extra-packages "$packages"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$PACKAGE
EOF
