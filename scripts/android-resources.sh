#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR dependencies that
# maven-dependency-plugin copied to target/aar/{compile,test}/<artifact>/, puts their classes on
# the class path (target/classes, target/test-classes), compiles the app's and the libraries'
# resources with Debian's aapt into target/resources.ap_ plus the library R classes, and writes the
# test_config.properties that Robolectric reads.
set -euo pipefail
base=$(cd "$1" && pwd)
target="$base/target"
gen="$target/generated-sources/aapt"
framework=/usr/share/android-framework-res/framework-res.apk

res_args=(-S "$base/src/main/res")
packages=()
for scope in compile test; do
  classes="$target/classes"
  [ "$scope" = test ] && classes="$target/test-classes"
  mkdir -p "$classes"
  for dir in "$target/aar/$scope"/*/; do
    aar=$(ls "$dir"*.aar 2>/dev/null | head -n 1) || true
    [ -n "$aar" ] || continue
    out="$dir/unpacked"
    rm -rf "$out" && mkdir -p "$out" && unzip -q -o "$aar" -d "$out"
    for jar in "$out/classes.jar" "$out"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ "$scope" = compile ] && [ -d "$out/res" ]; then
      # aapt of the Android 10 era reads neither <id name=".."/> nor the android:lStar attribute.
      { grep -rlE '<id name=|android:lStar' "$out/res" || true; } | while read -r f; do
        sed -i -E 's#<id name="([^"]*)"([^/]*)/>#<item type="id" name="\1"\2/>#g;
                  s#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' "$f"
      done
      res_args+=(-S "$out/res")
    fi
    if [ "$scope" = compile ] && [ -s "$out/R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)
      [ "$pkg" = androidx.vectordrawable.animated ] || packages+=("$pkg")
    fi
  done
done

rm -rf "$gen" && mkdir -p "$gen"
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  "${res_args[@]}" --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"
# The app's own R.java is committed under src/main/java and pinned by res/values/public.xml.
rm -f "$gen/online/rennoren/player/R.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=online.rennoren.player
PROPS
