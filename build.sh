#!/usr/bin/env bash
# Run by Maven with the JDK's home as $1: unpacks the AARs' classes, compiles the resources with
# Debian's aapt (R classes, target/app.apk for Robolectric) and builds the native stand-in.
set -e
T=target
mkdir -p $T/classes $T/gen $T/native $T/lstar/res/values
res=() pkgs=
for a in $T/aar/*.aar; do
  d=${a%.aar}; rm -rf $d
  unzip -qo $a classes.jar AndroidManifest.xml "res/*" -d $d 2>/dev/null || true
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
  [ -d $d/res ] || continue
  find $d/res -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  res+=(-S $d/res) pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
# API 29's framework-res lacks android:lStar (API 31), which androidx.core uses.
echo '<manifest package="android"/>' > $T/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $T/lstar/res/values/v.xml
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -F $T/lstar.apk
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" --extra-packages ${pkgs#:} \
  -I /usr/share/android-framework-res/framework-res.apk -I $T/lstar.apk -J $T/gen -F $T/app.apk
javac -nowarn -d $T/classes $(find $T/gen -name '*.java')
gcc -shared -fPIC -I"$1/include" -I"$1/include/linux" -o $T/native/libcrosslang.so stubs/crosslang.c
