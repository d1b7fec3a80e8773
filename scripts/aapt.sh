#!/usr/bin/env bash
# generate-sources: unzips each .aar's classes.jar (and libs/*.jar) into target/classes, extracts the
# test .aar into target/test-libs, then runs one aapt over the app's and the libraries' resources,
# writing R classes to target/generated-sources/aapt and the resource apk to target/aapt/resources.ap_.
set -euo pipefail
FRAMEWORK_RES="$1"
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-libs $T/generated-sources/aapt $T/aapt $T/aar-x
res_args=(); packages=()
for aar in $T/aar/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir=$T/aar-x/$name
    rm -rf "$dir"; mkdir -p "$dir"
    (cd "$dir" && jar xf "../../../$aar")
    [ -f "$dir/classes.jar" ] && (cd $T/classes && jar xf "../../$dir/classes.jar")
    for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && (cd $T/classes && jar xf "../../$lib"); done
    rm -rf $T/classes/META-INF
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 rejects the <id name="x"/> shorthand
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
for aar in $T/test-aar/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar | sed 's/-[0-9.]*$//')
    rm -rf $T/aar-x/$name; mkdir -p $T/aar-x/$name
    (cd $T/aar-x/$name && jar xf "../../../$aar" classes.jar)
    cp $T/aar-x/$name/classes.jar $T/test-libs/$name.jar
done
extra=$(IFS=:; echo "${packages[*]}")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    "${assets[@]}" -I "$FRAMEWORK_RES" -J $T/generated-sources/aapt -F $T/aapt/resources.ap_ \
    ${extra:+--extra-packages "$extra"}
