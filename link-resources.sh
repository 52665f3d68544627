#!/usr/bin/env bash
# Run by Maven before compiling (pom.xml). Puts each AAR's classes from target/aar into target/classes, where kotlinc,
# javac and surefire read them, and links the app's resources with the AARs' by Debian's aapt2 into target/app.ap_,
# with the AARs' R classes in target/generated-sources/aapt. The app's resources keep the ids of the committed R.java.
# Robolectric finds the linked resources through test_config.properties.
set -eu
t=target
rm -rf $t/aar-res $t/generated-sources/aapt
mkdir -p $t/classes $t/test-classes/com/android/tools $t/aar-res $t/generated-sources/aapt
flats=() packages=()
for aar in $t/aar/*.aar; do
  dir=$t/aar-res/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d $t/classes; fi
  if [ -d "$dir/res" ]; then
    aapt2 compile --dir "$dir/res" -o "$dir/res.zip"
    flats+=(-R "$dir/res.zip")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
aapt2 compile --dir src/main/res -o $t/app-res.zip
# "int name = 0x7f..." of each type in the committed R.java; the style Theme_Samkimall is Theme.Samkimall.
awk '/ class [a-z]+ \{/ {type = $5} / int [A-Za-z0-9_]+ = 0x/ {name = $5; if (type == "style") gsub("_", ".", name); sub(";", "", $7); print "com.bralazo.samkimall:" type "/" name " = " $7}' \
  src/main/java/com/bralazo/samkimall/R.java > $t/stable-ids.txt
(IFS=:; aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  -o $t/app.ap_ --auto-add-overlay --java $t/generated-sources/aapt --extra-packages "${packages[*]}" \
  --stable-ids $t/stable-ids.txt "${flats[@]}" -R $t/app-res.zip)
rm $t/generated-sources/aapt/com/bralazo/samkimall/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/$t/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.bralazo.samkimall
END
