#!/bin/bash
# Plain Maven has no use for AARs: unzip each one that maven-dependency-plugin copied to target/aar,
# put its classes on the class path (target/classes) and build R and the resources apk with aapt.
set -e
t=target; rm -rf $t/aars $t/generated-sources/r; mkdir -p $t/aars $t/classes $t/generated-sources/r
res=(-S src/main/res); pkgs=()
for aar in $t/aar/*.aar; do
  d=$t/aars/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # Debian's aapt knows Android 10's framework only: drop what it cannot read.
    find "$d/res" -name '*.xml' -exec sed -i -e '/<attr name="android:lStar"/d' \
      -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M src/main/AndroidManifest.xml "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/generated-sources/r -F $t/resources.apk
