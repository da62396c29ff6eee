#!/usr/bin/env bash
# Build step for Maven: puts the AARs' classes on the class paths and makes the resources with
# Debian's aapt (the app's R.java stays as written; aapt gives the AARs' R classes).
set -euo pipefail
T=target
rm -rf $T/aar/x $T/generated-sources/r && mkdir -p $T/aar/x $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=(-S src/main/res) pkgs=()
for aar in $T/aar/test/*.aar; do
  name=$(basename "$aar" .aar); x=$T/aar/x/$name
  unzip -q -o "$aar" -d "$x"
  out=$T/test-classes; [ -f $T/aar/main/$name.aar ] && out=$T/classes
  [ -f "$x/classes.jar" ] && unzip -q -o "$x/classes.jar" -d $out
  # support-compat 28's res clashes with androidx.core's, and its two calls need none of it
  [ $out = $T/classes ] && [[ $name != support-compat-* ]] || continue
  [ -d "$x/res" ] && res+=(-S "$x/res")
  [ -s "$x/R.txt" ] && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/app.apk -J $T/generated-sources/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm $T/generated-sources/r/com/priviVio/sj/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
P
