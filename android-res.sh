#!/bin/bash
# generate-sources step: AARs -> target/classes, aapt2 -> R.java + resources.ap_, Robolectric's test_config.
set -euo pipefail
T=target; R=(); P=()
rm -rf $T/aar $T/flat; mkdir -p $T/aar $T/flat $T/classes/com/android/tools $T/generated-sources/r
for a in $T/aars/*.aar; do                      # copied there by dependency:copy-dependencies
  n=$(basename $a .aar); d=$T/aar/$n; unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi; done
  if [ -d $d/res ]; then aapt2 compile --dir $d/res -o $T/flat/$n.zip; R+=(-R $T/flat/$n.zip); fi
  if [ -s $d/R.txt ]; then P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)); fi
done
FW=/usr/share/android-framework-res/framework-res.apk             # API 29, Debian
P+=(com.free.vpn.shoora)                                          # the code reads ids from this R too
aapt2 compile --dir src/main/res -o $T/flat/app.zip
aapt2 link -o $T/resources.ap_ -I $FW --manifest src/main/AndroidManifest.xml --auto-add-overlay -A src/main/assets \
  --java $T/generated-sources/r --extra-packages $(IFS=:; echo "${P[*]}") "${R[@]}" -R $T/flat/app.zip
PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' \
  "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" "$PKG" > $T/classes/com/android/tools/test_config.properties
