#!/usr/bin/env bash
# Usage: android-res.sh BASEDIR TARGET FRAMEWORK_RES_APK
# 1. unpacks every AAR that maven-dependency-plugin copied to TARGET/aars/{main,test}
# 2. extracts their classes.jar (and libs/*.jar) into TARGET/classes (main) or
#    TARGET/test-classes (test-only AARs such as androidx.test:monitor)
# 3. compiles the app's res/ and every AAR's res/ with aapt2 and links them (libraries as
#    overlays, app last = highest priority) into TARGET/resources.ap_, generating R.java for
#    the app package and for each library package (--extra-packages)
set -euo pipefail
BASEDIR=$1; TARGET=$2; FRAMEWORK=$3
AAPT2=${AAPT2:-aapt2}
if ! command -v "$AAPT2" >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  echo "android-res.sh: needs $AAPT2 and $FRAMEWORK: apt-get install -y aapt android-framework-res" >&2
  exit 1
fi

extract() { # zip dest
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"
  else (cd "$2" && jar xf "$1"); fi
}

res_dirs=()
pkgs=()
for kind in main test; do
  out=$TARGET/classes; [ "$kind" = test ] && out=$TARGET/test-classes
  mkdir -p "$out"
  for aar in "$TARGET/aars/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    d=${aar%.aar}
    rm -rf "$d"; extract "$aar" "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && extract "$j" "$out"
    done
    rm -f "$out/META-INF/MANIFEST.MF"
    [ "$kind" = main ] || continue
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_dirs+=("$d/res"); fi
    if [ -s "$d/R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      [ -n "$pkg" ] && pkgs+=("$pkg")
    fi
  done
done

res_dirs+=("$BASEDIR/src/main/res")   # app last: overrides the libraries
flat=$TARGET/aapt2-flat; rm -rf "$flat"; mkdir -p "$flat"
link_args=()
i=0
for r in "${res_dirs[@]}"; do
  i=$((i+1)); z=$(printf '%s/%03d-%s.zip' "$flat" "$i" "$(basename "$(dirname "$r")")")
  "$AAPT2" compile --dir "$r" -o "$z"
  link_args+=(-R "$z")
done
asset_args=()
[ -d "$BASEDIR/src/main/assets" ] && asset_args=(-A "$BASEDIR/src/main/assets")
rm -rf "$TARGET/generated-sources/r"; mkdir -p "$TARGET/generated-sources/r"
extra=$(IFS=:; echo "${pkgs[*]}")
"$AAPT2" link --auto-add-overlay -I "$FRAMEWORK" \
  --manifest "$BASEDIR/src/main/AndroidManifest.xml" "${link_args[@]}" "${asset_args[@]}" \
  --java "$TARGET/generated-sources/r" --extra-packages "$extra" \
  -o "$TARGET/resources.ap_"
