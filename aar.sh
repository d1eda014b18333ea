#!/bin/bash
# Unpacks the AARs onto the class path, makes R with aapt and points Robolectric at it.
set -e
t=target; rm -rf $t/x $t/r; mkdir -p $t/x $t/r $t/classes/com/android/tools
for a in $t/aar/*.aar; do
  d=$t/x/$(basename $a .aar); unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $t/classes
  [ -d $d/res ] || continue
  rm -rf $d/res/*-v3?
  find $d/res -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${P#:} -J $t/r -F $t/app.ap_
javac -d $t/classes $(find $t/r -name '*.java')
printf 'android_resource_apk=%s/%s\nandroid_merged_manifest=%s/src/main/AndroidManifest.xml\n' $PWD $t/app.ap_ $PWD \
  > $t/classes/com/android/tools/test_config.properties
