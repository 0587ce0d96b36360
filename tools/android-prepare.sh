#!/usr/bin/env bash
# Puts the AAR libraries on Maven's class paths and builds the resources with Debian's aapt2:
# unzips each AAR (target/aar-main.txt, target/aar-test.txt from dependency:build-classpath),
# copies its classes into target/classes (test AARs into target/test-classes), compiles its res/
# and src/main/res, links them against framework-res.apk into target/android/resources.ap_ and
# compiles the R classes of the app and of every library. Robolectric reads the result through
# com/android/tools/test_config.properties.
set -eu -o pipefail
cd "$(dirname "$0")/.."
P=$PWD
T=$P/target
W=$T/android
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
MANIFEST=$P/src/main/AndroidManifest.xml

for tool in aapt2 unzip javac; do
  command -v $tool >/dev/null || { echo "android-prepare: '$tool' is missing (apt-get install aapt unzip, and a JDK)" >&2; exit 1; }
done
[ -f $FRAMEWORK ] || { echo "android-prepare: $FRAMEWORK is missing (apt-get install android-framework-res)" >&2; exit 1; }

STAMP=$W/stamp
if [ -f $STAMP ] && [ -f $T/classes/R.stamp ] \
   && [ -z "$(find pom.xml tools $MANIFEST src/main/res src/main/assets $T/aar-main.txt $T/aar-test.txt -newer $STAMP 2>/dev/null | head -1)" ]; then
  echo "android-prepare: up to date"
  exit 0
fi

rm -rf $W $T/classes $T/test-classes
mkdir -p $W/x $W/flat $W/gen $T/classes $T/test-classes

packages=()
flats=()
unpack() { # aar, classes dir
  local aar=$1 out=$2 n d
  n=$(basename "$aar" .aar)
  d=$W/x/$n
  mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out" -x 'META-INF/MANIFEST.MF'
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    { grep -rl 'name="android:lStar"' "$d/res" || true; } \
      | xargs -r sed -i 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#'
    aapt2 compile --dir "$d/res" -o "$W/flat/$n.zip"
    flats+=(-R "$W/flat/$n.zip")
  fi
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
}

for aar in $(tr ':' ' ' < $T/aar-main.txt); do unpack "$aar" $T/classes; done
for aar in $(tr ':' ' ' < $T/aar-test.txt); do unpack "$aar" $T/test-classes; done

aapt2 compile --dir src/main/res -o $W/flat/app.zip
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o $W/resources.ap_ -I $FRAMEWORK --manifest $MANIFEST --java $W/gen \
  --extra-packages "$extra" --auto-add-overlay "${assets[@]}" "${flats[@]}" -R $W/flat/app.zip
javac -nowarn -Xlint:-options --release 8 -d $T/classes $(find $W/gen -name R.java)
touch $T/classes/R.stamp

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$W/resources.ap_
android_custom_package=evtavik.com.pctomobiletransfer
EOF
touch $STAMP
echo "android-prepare: done"
