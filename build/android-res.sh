#!/bin/bash
# Run by Maven (exec-maven-plugin, phase generate-sources). Needs: aapt, unzip (Debian packages).
# In:  target/aar/compile.txt, target/aar/test.txt  (':'-separated .aar paths, Maven's resolution order,
#      written by maven-dependency-plugin:build-classpath)
# Out: AAR classes in target/classes (test-only AARs: target/test-classes), R.java for the app and every
#      AAR package in target/generated-sources/r, target/resources.ap_, and Robolectric's
#      com/android/tools/test_config.properties in target/test-classes, the assets (AARs' and the app's)
#      in target/merged-assets.
set -euo pipefail
base=$1 target=$2 app_pkg=$3
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
aars=$target/aar
classes=$target/classes test_classes=$target/test-classes gen=$target/generated-sources/r
merged=$target/merged-assets   # AAR assets (first in resolution order wins), then the app's over them
rm -rf "$aars"/x "$gen" "$merged"
mkdir -p "$aars"/x "$classes" "$test_classes/com/android/tools" "$gen" "$merged"

read_list() { tr ':' '\n' < "$1" | sed '/^$/d'; }
res_args=() pkgs=() i=0
unpack() { # $1 = .aar, $2 = class output dir, $3 = "res" to merge its res and make its R
  i=$((i + 1))
  local d=$aars/x/$(printf %03d $i)-$(basename "$1" .aar)   # index keeps order, and keeps apart
  mkdir -p "$d"                                                # same-named AARs (two runtime-1.1.1)
  unzip -q -o "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$2"
  done
  [ "${3:-}" = res ] || return 0
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  [ -d "$d/assets" ] && { cp -rn "$d/assets/." "$merged/" || true; }   # -n: keep the first; coreutils 9.2 exits 1 on a skip
  local p
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && pkgs+=("$p")
  return 0
}
for a in $(read_list "$aars/compile.txt"); do unpack "$a" "$classes" res; done
for a in $(read_list "$aars/test.txt"); do
  grep -qF "$a" "$aars/compile.txt" || unpack "$a" "$test_classes"   # test-only AARs: classes only
done

# aapt v1: the first -S wins. App res first (overrides any AAR resource), then AARs in Maven's
# resolution order: deterministic, not strictly dependents-first (support 28's only duplicates,
# 2 colors in appcompat-v7 and support-compat, have equal values).
app_res=(-S "$base/src/main/res")
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$merged/"
assets=(-A "$merged")
extra=$(printf '%s\n' "${pkgs[@]}" xy.ixbero.android.base | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${app_res[@]}" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_"

cat > "$test_classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$merged
android_custom_package=$app_pkg
PROPS
echo "android-res: ${#pkgs[@]} AAR packages, $((${#res_args[@]} / 2)) AAR res dirs"
