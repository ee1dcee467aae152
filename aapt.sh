#!/usr/bin/env bash
# Called by pom.xml with the paths of every AAR: unpacks each, puts its classes into target/classes,
# compiles the app's and the AARs' resources with aapt into target/app.apk and compiles the
# libraries' R classes (the app's own R is src's hand-kept R.java).
set -e
res=() packages=()
for aar in "$@"; do
  dir=target/aar/$(basename "$aar" .aar)
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*'
  if [ -d "$dir/res" ]; then
    # aapt knows no aapt2 <id name=…/> tag.
    grep -rl '<id name=' "$dir/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
    res+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
mkdir -p target/gen
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/app.apk -m -J target/gen \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
find target/gen -name R.java ! -path '*/net/braredex/mobile/*' | xargs javac -encoding UTF-8 -nowarn -d target/classes
