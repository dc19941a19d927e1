#!/usr/bin/env bash
# Does the Android part of the build that Maven can't: unpacks the AARs that Maven copied, puts
# their classes into target/classes, links the app's and the libraries' resources with Debian's
# aapt into target/resources.ap_ with the libraries' R classes, and tells Robolectric where they are.
# Usage: aapt.sh AAR_DIR TARGET_DIR GENERATED_SOURCES_DIR
set -e
aars=$1 out=$2 gen=$3 un=$2/aar
rm -rf "$un" "$gen"; mkdir -p "$out/classes" "$un" "$gen"
res=() pkgs=()
for a in "$aars"/*.aar; do
  d=$un/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$out/classes" -x 'META-INF/*'; fi
  done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # aapt 1 reads neither <id name="x"/> nor android:lStar (API 31, newer than its framework).
    grep -rlE '<id name=|android:lStar' "$d/res" | xargs -r sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' -e 's#android:lStar="[^"]*"##g' -e 's#<attr name="android:lStar"\s*/>##g'
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" -F "$out/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app keeps its own R.java, whose ids res/values/public.xml pins.
rm "$gen/com/caldarel/playerpro/R.java"
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.caldarel.playerpro
END
