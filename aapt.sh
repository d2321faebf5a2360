#!/bin/sh
# Run by the POM at generate-sources: unpacks the androidx AARs that Maven copied to target/aar
# (their classes into target/classes or target/test-classes) and makes R and target/app.apk
# (manifest, resources, assets; Robolectric's resource apk) with Debian's aapt.
set -e
T=target
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/test-classes $T/generated-sources/r
RES=""
PKGS=""
for a in $T/aar/main/*.aar $T/aar/test/*.aar; do
    [ -e "$a" ] || continue
    case $a in $T/aar/test/*) out=$T/test-classes ;; *) out=$T/classes ;; esac
    d=$T/aar-x/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -e "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d $out
    done
    if [ -d "$d/res" ]; then
        for v in "$d"/res/values*/*.xml; do
            [ -e "$v" ] && sed -i -e 's#<id name="\([^"]*\)" */>#<item type="id" name="\1"/>#g' \
                -e 's#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#g' "$v"
        done
        RES="$RES -S $d/res"
    fi
    if [ -s "$d/R.txt" ]; then
        PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $RES -A src/main/assets \
    -J $T/generated-sources/r --extra-packages "${PKGS#:}" -F $T/app.apk
