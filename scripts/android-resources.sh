#!/usr/bin/env bash
# Build step run by Maven (see pom.xml and README): puts the classes of the AARs that Maven resolved
# on the class path, and packages the app's resources with Debian's aapt (aapt1) into the resource
# APK that Robolectric loads, keeping every id of the checked-in R classes.
set -euo pipefail
base=$1
t=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
full_package=com.allara.app.generated
work=$t/android
rm -rf "$work" "$t/generated-sources/r"
mkdir -p "$work/res" "$t/generated-sources/r" "$t/classes" "$t/test-classes"

# Classes: each AAR's classes.jar and libs/*.jar, test-only AARs into test-classes.
unpack_classes() { # folder of AARs, destination, folder whose AARs to skip
  local aar jar tmp
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    [ -n "${3:-}" ] && [ -e "$3/$(basename "$aar")" ] && continue
    tmp=$(mktemp -d)
    unzip -q -o "$aar" classes.jar 'libs/*.jar' -d "$tmp" 2>/dev/null || true
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
    rm -rf "$tmp"
  done
  rm -rf "$2/module-info.class" "$2/META-INF/versions"
}
unpack_classes "$t/aar/main" "$t/classes"
unpack_classes "$t/aar/test" "$t/test-classes" "$t/aar/main"

# Resources: the app's res/ first, then each AAR's, with aapt1's three quirks mended in the copies.
cp -r "$base/src/main/res" "$work/app-res"
res_dirs=(-S "$work/app-res")
: > "$work/packages"
for aar in "$t/aar/main"/*.aar; do
  dir=$work/res/$(basename "$aar" .aar)
  unzip -q -o "$aar" 'res/*' AndroidManifest.xml R.txt -d "$dir" 2>/dev/null || true
  [ -d "$dir/res" ] && res_dirs+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1 >> "$work/packages"
  fi
done
find "$work/res" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
  -e 's#<attr format="[^"]*"[[:space:]]+(name="android:[^"]*")#<attr \1#g' \
  -e '/<attr name="android:lStar"/d' {} +

package() { # extra aapt arguments
  aapt package -f --auto-add-overlay --non-constant-id -I "$framework" \
    -M "$base/src/main/AndroidManifest.xml" "${res_dirs[@]}" "$@"
}

# First pass lists what exists; the second pins each existing entry of the checked-in R classes
# (androidx.fragment's attr and anim can't be pinned: aapt1 wants attr as type 0x01).
mkdir -p "$work/probe"
package --output-text-symbols "$work" -F "$work/probe.ap_" -J "$work/probe"
checked_in() { # R.java -> "type name id" lines
  awk '/static final class/ { type = $5 } type != "styleable" && /public static int [A-Za-z_0-9]+ = [0-9]+;/ { gsub(";", "", $6); print type, $4, $6 }' "$1"
}
{
  checked_in "$base/src/main/java/com/allara/app/R.java"
  checked_in "$base/src/main/java/androidx/fragment/R.java" | awk '$1 != "attr" && $1 != "anim"'
} | sort -u | while read -r type name id; do
  if grep -q "^int $type $name " "$work/R.txt"; then echo "$type $name $id"; fi
done > "$work/pinned"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  awk '$1 == "id" { printf "  <item type=\"id\" name=\"%s\"/>\n", $2 }' "$work/pinned"
  awk '{ name = $2; if ($1 == "style") gsub("_", ".", name); printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", $1, name, $3 }' "$work/pinned"
  echo '</resources>'
} > "$work/app-res/values/public.xml"
package --output-text-symbols "$work" -F "$t/resources.ap_" -J "$t/generated-sources/r" \
  --custom-package "$full_package"

# The build fails when a pinned id came out different.
while read -r type name id; do
  got=$(awk -v t="$type" -v n="$name" '$2 == t && $3 == n { print $4 }' "$work/R.txt")
  [ "$((got))" = "$id" ] || { echo "resource id changed: $type/$name $id -> $got" >&2; exit 1; }
done < "$work/pinned"

# One full R for the build, and for each library package an R whose classes extend it.
full=$t/generated-sources/r/R.java  # aapt1 writes it without package folders
sed -i 's/public static final class/public static class/' "$full"
# androidx.core reads both lStar attributes of ColorStateListItem; API 29 lacks android:lStar.
sed -i -E 's/^( *)public static (final )?int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static int ColorStateListItem_android_lStar = \3;/' "$full"
classes=$(sed -n 's/^ *public static class \([a-z_]*\) {/\1/p' "$full")
sort -u "$work/packages" | grep -v -x -e androidx.fragment -e com.allara.app | while read -r pkg; do
  out=$t/generated-sources/r/${pkg//.//}
  mkdir -p "$out"
  {
    echo "package $pkg;"
    echo "public final class R {"
    for c in $classes; do echo "  public static final class $c extends $full_package.R.$c {}"; done
    echo "}"
  } > "$out/R.java"
done
