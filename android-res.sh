#!/bin/sh
# Android step of the Maven build (exec-maven-plugin, phase generate-sources):
#  1. installs Debian's aapt (+ unzip) if missing (needs root, as on CI)
#  2. unpacks the AARs Maven resolved (ordered lists written by dependency:build-classpath)
#  3. rewrites aapt2-only syntax in library res/ so aapt v1 accepts it
#  4. one aapt run: app res + library res -> app R.java + binary resource APK for Robolectric
#  5. library R classes = subclasses of the app's R (same IDs, tiny sources)
#  6. AAR classes.jar (+ libs/*.jar) -> target/classes (compile+runtime AARs) or
#     target/test-classes (test-only AARs, e.g. androidx.test:monitor)
#  7. com/android/tools/test_config.properties, read by Robolectric
#  8. TARGET_DIR/app-src: src/main/java less R.java (aapt writes the one R) and the
#     first-commit files that don't compile yet (pending.txt, one path a line)
# usage: android-res.sh TARGET_DIR SRC_MAIN_DIR PLATFORM_DIR AARS_MAIN_LIST AARS_TEST_LIST APP_PACKAGE
set -eu
T=$1 MAIN=$2 PLATFORM=$3 MAIN_LIST=$4 TEST_LIST=$5 PKG=$6

need=""
command -v aapt >/dev/null 2>&1 || need="$need aapt"
command -v unzip >/dev/null 2>&1 || need="$need unzip"
if [ -n "$need" ]; then
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null 2>&1; then
    echo "android-res.sh: installing$need" >&2
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $need >/dev/null
  else
    echo "android-res.sh: missing$need (apt-get install$need)" >&2; exit 1
  fi
fi

A=$T/android GEN=$T/generated-sources/r
rm -rf "$A/res" "$GEN"
mkdir -p "$A/aar" "$A/res" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

ROOT=$(cd "$MAIN/../.." && pwd) SRC=$T/app-src
rm -rf "$SRC"; mkdir -p "$SRC"
(cd "$ROOT" && find src/main/java -type f ! -path '*/com/norvolio/smarttools/R.java' | sort \
  | grep -vxF -f pending.txt | sed 's|^src/main/java/||' | (cd src/main/java && xargs -r cp --parents -t "$SRC"))

# aapt2 -> aapt v1: <id name=x/> -> <item type="id">; no format= on android: attrs inside
# declare-styleable; <dimen>N%</dimen> -> <item type="dimen">; forward "@id/" -> "@+id/";
# <macro>s inlined at their @macro/ uses, then dropped.  (GNU sed: \x01, \b)
prep() {
  cp -r "$1"/. "$2"/
  grep -rh '<macro name=' "$2" \
    | sed -n 's|.*<macro name="\([^"]*\)">\(.*\)</macro>.*|s\x01@macro/\1\\b\x01\2\x01g|p' > "$A/macros.sed" || true
  grep -rlE '<id name=|<attr format="[^"]*" name="android:|<macro |@macro/|%</dimen>|"@id/' "$2" | while read -r f; do
    sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
           -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' \
           -e 's|<dimen name="\([^"]*\)">\([0-9.]*%\)</dimen>|<item name="\1" type="dimen">\2</item>|g' \
           -e 's|"@id/|"@+id/|g' \
           -e '/<macro name=.*<\/macro>/d' -f "$A/macros.sed" "$f"
  done
}

S="" P="" ASSETS=""
[ -d "$MAIN/assets" ] && ASSETS="-A $MAIN/assets"
for list in "$MAIN_LIST" "$TEST_LIST"; do
  if [ "$list" = "$MAIN_LIST" ]; then dest=$T/classes; else dest=$T/test-classes; fi
  for aar in $(tr ':' ' ' < "$list"); do          # Maven order: dependents before dependencies
    n=$(basename "$aar" .aar); d=$A/aar/$n
    [ -d "$d" ] || unzip -qo "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$dest"; done
    [ "$list" = "$MAIN_LIST" ] || continue
    if [ -d "$d/res" ]; then
      mkdir -p "$A/res/$n"; prep "$d/res" "$A/res/$n"
      S="$S -S $A/res/$n"
      P="$P $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
    fi
    if [ -d "$d/assets" ]; then ASSETS="$ASSETS -A $d/assets"; fi
  done
done

# -S order = priority: app first, then libraries; --auto-add-overlay lets them add resources.
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay \
  -M "$MAIN/AndroidManifest.xml" -S "$MAIN/res" $S $ASSETS \
  -I "$PLATFORM" -J "$GEN" -F "$A/resources.ap_"

# Library R classes, needed at run time by the libraries' bytecode. aapt --extra-packages
# would write a full copy of the (2 MB) app R.java per package (+8 s javac here); instead
# each library R.<type> extends the app's R.<type>: static fields are inherited, same IDs.
R=$GEN/$(echo "$PKG" | tr . /)/R.java
sed -i 's/^    public static final class /    public static class /' "$R"
types=$(sed -n 's/^    public static class \([a-z]*\) {$/\1/p' "$R")
for p in $P; do
  d=$GEN/$(echo "$p" | tr . /); mkdir -p "$d"
  { echo "package $p;"; echo "public final class R {"
    for t in $types; do echo "  public static final class $t extends $PKG.R.$t {}"; done
    echo "}"; } > "$d/R.java"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MAIN/AndroidManifest.xml
android_resource_apk=$A/resources.ap_
android_custom_package=$PKG
EOF
