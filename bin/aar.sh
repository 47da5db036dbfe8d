#!/usr/bin/env bash
# Maven runs this before compiling: it unpacks the AARs that copy-dependencies put in target/aar, adds their classes
# to target/classes, links src/main/res with their res by Debian's aapt into the apk that Robolectric loads, and
# compiles R for the app and for each library.
set -eu
cd "$(dirname "$0")/.."
t=target; res=(-S src/main/res); pkgs=()
mkdir -p $t/classes/com/android/tools $t/r
for aar in $t/aar/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  [ -d "$d/res" ] || continue
  # aapt reads neither <id name=…> nor a second format on the framework's translation attrs.
  [ ! -f "$d/res/values/values.xml" ] || sed -i -e 's/<id name=/<item type="id" name=/' -e '/"android:translation[XYZ]"/s/ format="dimension"//' "$d/res/values/values.xml"
  res+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/r -F $t/app.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
javac -nowarn -d $t/classes $(find $t/r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/app.apk" \
  > $t/classes/com/android/tools/test_config.properties
