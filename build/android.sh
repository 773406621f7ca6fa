#!/bin/bash
# The Android part of the build, run by Maven in generate-sources: unpacks the AARs that
# maven-dependency-plugin copied, compiles the resources with Debian's aapt2 against Debian's
# framework-res.apk, pinning every id of the committed R classes, tells Robolectric where the app
# is, and makes the stand-in server's certificate (stubs/).
set -euo pipefail
T=target
APP=cn.velmeno.huolangreceiver
FW=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/aapt
rm -rf $T/aar/x $T/flat $GEN
mkdir -p $T/aar/x $T/flat $GEN $T/classes $T/test-classes/com/android/tools $T/stub

# unpack DIR AAR...: each AAR's classes.jar and libs/*.jar into DIR
unpack() {
    local into=$1; shift
    for aar in "$@"; do
        local d=$T/aar/x/$(basename "$aar" .aar)
        unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$into" -x 'META-INF/*'
        done
    done
    return 0
}
unpack $T/classes $T/aar/main/*.aar

libs=() pkgs=()
for aar in $T/aar/main/*.aar; do
    d=$T/aar/x/$(basename "$aar" .aar)
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
        aapt2 compile --dir "$d/res" -o "$T/flat/$(basename "$aar" .aar).zip"
        libs+=(-R "$T/flat/$(basename "$aar" .aar).zip")
    fi
done
aapt2 compile --dir src/main/res -o $T/flat/app.zip

# The committed R classes stay the compiled ones: their ids become aapt2's stable ids.
for r in src/main/java/cn/velmeno/huolangreceiver/R.java src/main/java/androidx/recyclerview/R.java; do
    awk -v app=$APP '/static final class/ { type = $5 }
        /public static int [A-Za-z0-9_]+ = [0-9]+;/ && type != "styleable" {
            name = $4; if (type == "style") gsub("_", ".", name)
            printf "%s:%s/%s = 0x%08x\n", app, type, name, $6 + 0 }' "$r"
done > $T/stable-ids.txt

aapt2 link -I $FW --manifest src/main/AndroidManifest.xml "${libs[@]}" -R $T/flat/app.zip \
    --auto-add-overlay --java $GEN --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    --stable-ids $T/stable-ids.txt --emit-ids $T/emitted-ids.txt -o $T/resources.ap_
missing=$(grep -vxFf $T/emitted-ids.txt $T/stable-ids.txt || true)
if [ -n "$missing" ]; then echo "resource ids differ from the committed R classes:"; echo "$missing"; exit 1; fi
rm $GEN/cn/velmeno/huolangreceiver/R.java $GEN/androidx/recyclerview/R.java

for aar in $T/aar/test/*.aar; do
    [ -f $T/aar/main/$(basename "$aar") ] || unpack $T/test-classes "$aar"
done
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP
EOF

if [ ! -f $T/stub/trust.p12 ]; then
    keytool -genkeypair -alias campus -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
        -keystore $T/stub/server.p12 -storepass changeit -dname CN=campus.example -ext SAN=dns:campus.example
    keytool -exportcert -alias campus -keystore $T/stub/server.p12 -storepass changeit -file $T/stub/server.cer
    keytool -importcert -noprompt -alias campus -file $T/stub/server.cer -storetype PKCS12 \
        -keystore $T/stub/trust.p12 -storepass changeit
fi
