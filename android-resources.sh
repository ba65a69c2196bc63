#!/usr/bin/env bash
# Called by Maven in its initialize phase (pom.xml): unpacks the AARs that Maven copied to
# target/aar-files, makes R.java and the resources apk with Debian's aapt, writes the class path
# lists that pom.xml reads (target/aar.properties) and Robolectric's test_config.properties.
set -euo pipefail
framework=$1
t=$PWD/target
main=() test=() res=() packages=(cu.entumovil.informationmodule)
for kind in main test; do
    for aar in "$t"/aar-files/$kind/*.aar; do
        dir=$t/aar/$(basename "$aar" .aar)
        mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] || continue
            if [ $kind = main ]; then main+=("$jar"); else test+=("$jar"); fi
        done
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res[@]}" "${assets[@]}" -J "$t/generated-sources/r" \
    --custom-package cu.entumovil.cubadebate --extra-packages "$extra" -F "$t/resources.ap_"
join() { local IFS=$1; shift; echo "$*"; }
{
    echo "aar.classpath=$(join : "${main[@]}")"
    echo "aar.test.classpath=$(join : "${test[@]}")"
    echo "aar.surefire=$(join , "${main[@]}" "${test[@]}")"
} > "$t/aar.properties"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=cu.entumovil.cubadebate
EOF
