#!/usr/bin/env bash
# Makes the apps' resource apks with Debian's aapt, and for each the
# com/android/tools/test_config.properties through which Robolectric runs it.
#   apps.sh OUT FRAMEWORK_RES             DroidPlay and the two game apps of stubs/games
#   apps.sh OUT FRAMEWORK_RES NAME PACK   the game app of one assets/game folder, as OUT/NAME
set -eu
top=$(cd "$(dirname "$0")/.." && pwd)
out=$1 res=$2

app() {  # name manifest [assets]
  local dir=$out/$1
  mkdir -p "$dir/config/com/android/tools"
  aapt package -f -M "$2" ${3:+-A "$3"} -I "$res" -F "$dir/resources.apk"
  printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$2" "$dir/resources.apk" \
    > "$dir/config/com/android/tools/test_config.properties"
}

game() {  # name pack: its package from the title id in game.json; spv/ goes in as spv.zip
  local dir=$out/$1 json=$2/game.json id label
  [ -f "$json" ] || json=/dev/null  # an app with no game in it
  rm -rf "$dir/assets" && mkdir -p "$dir/assets" && cp -r "$2" "$dir/assets/game"
  if [ -d "$dir/assets/game/spv" ]; then
    jar --create --no-manifest --file "$dir/assets/game/spv.zip" -C "$dir/assets/game/spv" .
    rm -rf "$dir/assets/game/spv"
  fi
  id=$(sed -n 's/.*"title_id" *: *"\([0-9A-Fa-f]*\)".*/\1/p' "$json" | tr A-F a-f)
  label=$(sed -n 's/.*"name" *: *"\([^"]*\)".*/\1/p' "$json")
  sed -e "s/@PACKAGE@/org.daltavik.game.t$id/" -e "s/@LABEL@/${label:-Game}/" \
    "$top/src/main/game/AndroidManifest.xml" > "$dir/AndroidManifest.xml"
  app "$1" "$dir/AndroidManifest.xml" "$dir/assets"
}

if [ $# -ge 4 ]; then game "$3" "$(cd "$4" && pwd)"; exit; fi
app droidplay "$top/src/main/AndroidManifest.xml"
game blackflag "$top/stubs/games/blackflag"
game other "$top/stubs/games/other"
