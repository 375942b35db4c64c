#!/usr/bin/env bash
# Compile res/ + AndroidManifest.xml (+ every unpacked AAR's res/) with Debian's aapt (v1):
#   -> R.java for the app package and for every AAR package (same ids), in $GEN
#   -> $OUT/resources.ap_ (resources.arsc + compiled xml + binary manifest)
#   -> test_config.properties telling Robolectric where they are.
# usage: android-prep.sh <project basedir> <build dir (target)> <java.home>
set -euo pipefail
BASE=$1
OUT=$2
JAR=$3/bin/jar
AAR_FILES=$OUT/aar-files   # filled by dependency:copy-dependencies (includeTypes=aar)
AARS=$OUT/aars
GEN=$OUT/generated-sources/aapt
CFG=$OUT/generated-test-resources/aapt/com/android/tools
FW=/usr/share/android-framework-res/framework-res.apk
MANIFEST=$BASE/src/main/AndroidManifest.xml

if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
  # Debian packages aapt (amd64, arm64, ...) and android-framework-res (all): install them when we can
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get install -y -q aapt android-framework-res >&2 \
      || { apt-get update -q >&2 && apt-get install -y -q aapt android-framework-res >&2; }
  fi
  if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
    echo "android-prep.sh: needs Debian packages aapt and android-framework-res (apt-get install -y aapt android-framework-res)" >&2
    exit 1
  fi
fi

# Unpack each AAR into its own folder: aars/<groupId>.<artifactId>-<version>/{classes.jar,res/,R.txt,AndroidManifest.xml,libs/}
# (always from scratch: a folder left from an older version would add its res/ twice)
rm -rf "$AARS"
mkdir -p "$AARS"
for f in "$AAR_FILES"/*.aar; do
  d=$AARS/$(basename "$f" .aar)
  mkdir -p "$d"
  (cd "$d" && "$JAR" xf "$f")
  # AAR values are written for aapt2; make the two aapt2-only forms that occur readable by aapt v1:
  #   <id name="x"/>                         -> <item type="id" name="x"/>
  #   <attr format="..." name="android:x"/>  -> <attr name="android:x"/>  (v1 refuses to redefine android: attrs)
  if [ -d "$d/res" ]; then
    find "$d/res" -path '*/values*/*.xml' -type f -exec sed -i -E \
      -e 's#<id( |$)#<item type="id"\1#g' -e 's#</id>#</item>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
  fi
done

# App resources first: with aapt v1 the first -S wins, later ones are overlays.
res_args=(-S "$BASE/src/main/res")
pkgs=()
for d in "$AARS"/*/; do
  d=${d%/}
  [ -f "$d/AndroidManifest.xml" ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
  fi
  # every AAR that has an R.txt with entries gets its own R class (non-namespaced, like AGP)
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")

rm -rf "$GEN"
mkdir -p "$GEN" "$CFG"
set -x
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FW" \
  -A "$BASE/src/main/assets" \
  "${res_args[@]}" \
  ${extra:+--extra-packages "$extra"} \
  -J "$GEN" \
  -F "$OUT/resources.ap_"
set +x

cat > "$CFG/test_config.properties" <<PROPS
android_resource_apk=$OUT/resources.ap_
android_merged_manifest=$MANIFEST
android_custom_package=com.solritor.main.mybuddyapp
PROPS
echo "android-prep.sh: $(find "$GEN" -name R.java | wc -l) R.java files, $(stat -c %s "$OUT/resources.ap_") bytes resources.ap_"
