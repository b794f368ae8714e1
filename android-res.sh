#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aar, puts their
# classes on the class path (test AARs on the test one), and runs Debian's aapt over the app's and
# the libraries' resources. It writes R for the app and for each library package, the resource
# package that Robolectric loads, and the test config through which Robolectric finds both.
set -euo pipefail
cd "$(dirname "$0")"
res=() pkgs=()
for kind in main test; do
    out=target/classes; [ $kind = test ] && out=target/test-classes
    mkdir -p $out
    for aar in target/aar/$kind/*.aar; do
        dir=target/aar/unpacked/$(basename "$aar" .aar)
        rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $out
        [ $kind = main ] || continue
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    done
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ \
    -J target/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
config=target/test-classes/com/android/tools
mkdir -p $config
cat > $config/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.obvonor.spn
PROPS
