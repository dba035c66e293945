#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): puts the AARs' classes on the class path,
# makes R with Debian's aapt, writes Robolectric's test_config.properties, and lays out the
# sources that are in the build (src/main/java less the files listed in build/not-in-build.txt).
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aapt $T/classes $T/test-classes $T/aar-res $T/generated-sources/r

# AAR classes: runtime AARs into target/classes, test-only AARs into target/test-classes.
packages=()
resdirs=()
unpack() { # aar dest
  local aar=$1 dest=$2 name tmp
  name=$(basename "$aar" .aar)
  tmp=$T/aar-x/$name
  rm -rf "$tmp"; mkdir -p "$tmp"
  unzip -q -o "$aar" -d "$tmp"
  for j in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest" -x 'META-INF/*' 2>/dev/null || true; fi
  done
  if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
    local pkg
    pkg=$(grep -o 'package="[^"]*"' "$tmp/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    rm -rf "$T/aar-res/$name"; cp -r "$tmp/res" "$T/aar-res/$name"
    packages+=("$pkg"); resdirs+=("$T/aar-res/$name")
  fi
}
for a in $T/aars/main/*.aar; do unpack "$a" $T/classes; done
for a in $T/aars/test/*.aar; do
  [ -f "$T/aars/main/$(basename "$a")" ] || unpack "$a" $T/test-classes
done

# aapt v1 fixes on the copied AAR resources: aapt2's <id name=".."/> shorthand, and android:
# attributes that the API 29 framework-res.apk does not know.
[ -f $T/fw-attrs.txt ] || aapt dump resources $FW | grep -o 'android:attr/[A-Za-z_]*' | sed 's|android:attr/||' | sort -u > $T/fw-attrs.txt
for d in "${resdirs[@]}"; do
  find "$d" -name '*.xml' -print0 | xargs -0 -r sed -i -E 's|<id name="([^"]*)"\s*/>|<item name="\1" type="id"/>|g'
  { grep -rhoE "android:[A-Za-z_]+" "$d" || true; } | sed 's/android://' | sort -u | comm -23 - $T/fw-attrs.txt | while read -r attr; do
    find "$d" -name '*.xml' -print0 | xargs -0 -r sed -i -E "/<item name=\"android:$attr\"/d; s/<attr name=\"android:$attr\"[^>]*\/>//g; s/\s*android:$attr=\"[^\"]*\"//g"
  done
done

# The manifest aapt reads: service types newer than API 29 and <queries> (which aapt v1 does not
# know) are left out of aapt's copy only; Robolectric reads the real one.
sed -E 's/\s*android:foregroundServiceType="[^"]*"//; /<queries>/,/<\/queries>/d' src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
rm -f $T/resources.ap_
resargs=()
for d in "${resdirs[@]}"; do resargs+=(-S "$d"); done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M $T/aapt/AndroidManifest.xml -I $FW -S src/main/res "${resargs[@]}" \
  -A src/main/assets -J $T/generated-sources/r -F $T/resources.ap_ ${extra:+--extra-packages "$extra"} 2>&1 \
  | grep -v 'warning\|^$' || true
[ -f $T/resources.ap_ ] || { echo "aapt failed"; exit 1; }

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=ca.dorbeza.mobile
PROPS

# Sources in the build: every file under src/main/java but those build/not-in-build.txt names
# (a path, or a folder ending in /; # starts a comment).
mkdir -p $T/src-main
grep -v '^\s*#' build/not-in-build.txt | sed '/^\s*$/d' > $T/not-in-build.txt || true
python3 - "$T" <<'PY'
import os, sys
t = sys.argv[1]; src = os.path.abspath("src/main/java"); out = os.path.join(t, "src-main")
rules = [l.strip() for l in open(os.path.join(t, "not-in-build.txt"))]
def excluded(f): return any(f == r or (r.endswith("/") and f.startswith(r)) for r in rules)
want = set()
for d, _, files in os.walk(src):
    for n in files:
        f = os.path.relpath(os.path.join(d, n), src)
        if n.endswith((".kt", ".java")) and not excluded(f): want.add(f)
for d, _, files in os.walk(out):
    for n in files:
        f = os.path.relpath(os.path.join(d, n), out)
        if f not in want: os.remove(os.path.join(d, n))
for f in want:
    p = os.path.join(out, f)
    if not os.path.lexists(p):
        os.makedirs(os.path.dirname(p), exist_ok=True); os.symlink(os.path.join(src, f), p)
PY
