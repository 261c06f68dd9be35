#!/usr/bin/env bash
# Build step of the project: Maven puts no AAR on a class path, so this unpacks the AARs that
# maven-dependency-plugin listed, puts their classes on the class path (target/classes for the
# app's libraries, target/test-classes for the test-only ones) and runs Debian's aapt to make R
# (for the app and for the library packages whose code uses its own R) and the resource package
# with the assets that Robolectric reads.
set -euo pipefail
target=$1
main=$(cd "$(dirname "$0")/.." && pwd)/src/main
aars=$target/aars
gen=$target/generated-sources/r
config=$target/generated-test-resources/com/android/tools
mkdir -p "$aars" "$target/classes" "$target/test-classes" "$gen" "$config"

tr ':' '\n' < "$target/aars-main.txt" > "$target/aars-main.txt.lines"
# unzip exits 11 when the excluded META-INF is absent.
extract() { unzip -qo "$1" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]; }

res=(-S "$main/res")
while read -r aar; do
  [ -n "$aar" ] || continue
  # Two AARs may share a file name (runtime-1.1.1.aar of two groups): the folder keeps them apart.
  dir=$aars/$(echo "$aar" | md5sum | cut -c1-8)-$(basename "$aar" .aar)
  if [ ! -d "$dir" ]; then
    unzip -qo "$aar" -d "$dir"
  fi
  classes=$target/classes
  grep -qxF "$aar" "$target/aars-main.txt.lines" || classes=$target/test-classes
  if [ -f "$dir/classes.jar" ]; then extract "$dir/classes.jar" "$classes"; fi
  for jar in "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then extract "$jar" "$classes"; fi
  done
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
done < <(tr ':' '\n' < "$target/aars-test.txt")

assets=()
[ -d "$main/assets" ] && assets=(-A "$main/assets")
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" "${assets[@]}" \
  -J "$gen" -F "$target/resources.ap_" \
  --extra-packages android.support.compat:android.support.mediacompat:android.support.coordinatorlayout:android.support.v7.appcompat:android.support.v7.recyclerview

cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.mivorio.dev750002.app913480
PROPS
