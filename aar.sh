#!/usr/bin/env bash
# Run by Maven (generate-sources): takes the classes out of the AARs that target/aar holds,
# and builds the resource APK and the libraries' R classes with aapt.
set -e
cd target
mkdir -p aar/x classes test-classes/com/android/tools generated-sources/r
res=() packages=()
for aar in aar/test/*.aar; do
  name=$(basename "$aar" .aar) out=test-classes
  [ -e "aar/main/$name.aar" ] && out=classes
  unzip -qo "$aar" -d "aar/x/$name"
  for jar in "aar/x/$name/classes.jar" "aar/x/$name"/libs/*.jar; do
    [ -e "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  if [ "$out" = classes ] && [ -d "aar/x/$name/res" ]; then
    # aapt v1 with framework-res 29 reads neither <id name=…/> nor android:lStar.
    find "aar/x/$name/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' -e '/android:lStar/d' {} +
    res+=(-S "aar/x/$name/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar/x/$name/AndroidManifest.xml" | head -1)")
  fi
done

aapt package -f --auto-add-overlay --non-constant-id -m -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J generated-sources/r -F res.apk
# The app's own R is src/main/java/de/zalvetix/cineo/tv/R.java, whose ids public.xml pins.
rm -r generated-sources/r/de
cat > test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/res.apk
android_merged_manifest=$(dirname "$PWD")/src/main/AndroidManifest.xml
android_custom_package=de.zalvetix.cineo.tv
EOF
