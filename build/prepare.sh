#!/bin/bash
# Does what Maven can't for an Android app (see ../shared/BUILD.md): puts each AAR's classes on the
# class path (target/classes), makes the R classes and the resource APK with Debian's aapt, writes
# Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/aar-x $T/aar-res $T/generated-sources/r $T/test-classes/com/android/tools
pkgs=""
res_args=""
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  d=$T/aar-x/$name
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes -x 'META-INF/MANIFEST.MF'
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      # This aapt is old: it wants <item type="id"> and knows no android:lStar.
      cp -r "$d/res" "$T/aar-res/$name"
      find "$T/aar-res/$name" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"( */>|>[^<]*</id>)#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    fi
  fi
  if [ -d "$T/aar-res/$name" ]; then
    res_args="$res_args -S $T/aar-res/$name"
    pkgs="$pkgs:$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res \
  $res_args -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "${pkgs#:}" -F $T/resources.ap_
# src holds the app's own R.java with its fixed ids (pinned in res/values/public.xml).
rm -f $T/generated-sources/r/com/branetia/player/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.branetia.player
PROPS
bash stubs/certs.sh
