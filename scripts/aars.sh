#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks each AAR's classes (and libs/*.jar) into
# target/classes or target/test-classes, then builds R and the resource package (target/lormetra.ap_)
# from src/main/res and every AAR's res with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
for scope in main test; do
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  mkdir -p "$out"
  for aar in "$T"/aar/"$scope"/*.aar; do
    name=$(basename "$aar" .aar)
    [ "$scope" = test ] && [ -e "$T/aar/main/$name.aar" ] && continue
    dir=$T/aar/x/$name
    [ -f "$dir/.unpacked-$scope" ] && continue
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    # aapt (v1) refuses <id name=…/> and android:lStar in AAR values files.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"[^>]*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    fi
    touch "$dir/.unpacked-$scope"
  done
done

# The merged manifest, packed by aapt and read by Robolectric: the app's own plus the activity
# that ui-test-manifest declares, as Android's manifest merger adds it to a test build.
ACTIVITY=$(sed -n '/<activity/,/\/>/p' "$T"/aar/x/ui-test-manifest-*/AndroidManifest.xml) \
  awk '/<\/application>/ { print ENVIRON["ACTIVITY"] } { print }' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"

res=() packages=()
for dir in "$T"/aar/x/*/; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$T/AndroidManifest.xml" -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$T/lormetra.ap_" "${assets[@]}"

