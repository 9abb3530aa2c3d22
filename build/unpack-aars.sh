#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unzips the AARs that copy-dependencies left in
# target/aar into the class folders, and links their resources with the manifest through
# Debian's aapt, giving the R classes and target/resources.ap_ that Robolectric loads.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/.."
rm -rf target/aar/unpacked target/r
mkdir -p target/r target/aar/unpacked target/classes target/test-classes
res=() pkgs=()
for scope in compile runtime test; do
  out=target/classes
  [ "$scope" = test ] && out=target/test-classes
  for aar in target/aar/"$scope"/*.aar; do
    dir=target/aar/unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d "$out"
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  done
done
# Debian's aapt knows no <id> tag.
sed -i 's/<id name=/<item type="id" name=/g' target/aar/unpacked/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -F target/resources.ap_ -J target/r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" "${res[@]}"
javac -nowarn -d target/classes $(find target/r -name R.java)
