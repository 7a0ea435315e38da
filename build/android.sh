#!/usr/bin/env bash
# Unpacks the Android libraries that maven-dependency-plugin copied to target/libs (main: the app's,
# test: the tests') into the class folders, and links every library's resources with Debian's aapt
# into target/resources.apk and the libraries' R classes, for Robolectric (see README).
set -euo pipefail
cd "$(dirname "$0")/../target"
rm -rf aar gen && mkdir -p aar gen classes test-classes/com/android/tools
res=() packages=()
for f in libs/main/* libs/test/*; do
  out=classes; [[ $f == libs/test/* ]] && out=test-classes
  if [[ $f == *.jar ]]; then unzip -qo "$f" -d $out; continue; fi
  d=aar/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
  unzip -qo "$d/classes.jar" -d $out
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
  packages+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  if [ -d "$d/res" ]; then
    # aapt 10 knows neither API 31's android:lStar nor aapt2's <id name="x"/> shorthand.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -e '/<attr name="android:lStar"\/>/d' -e 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J gen -F resources.apk
rm gen/com/example/tramitedoc/R.java   # the tracked R.java stands for the app
javac -nowarn -d classes $(find gen -name R.java)
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$(realpath ../src/main/AndroidManifest.xml)
android_resource_apk=$(realpath resources.apk)
android_custom_package=com.example.tramitedoc
PROPS
