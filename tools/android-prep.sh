#!/usr/bin/env bash
# Android build glue, run by exec-maven-plugin at generate-sources:
#   android-prep.sh <basedir> <build dir> <java.home>
# maven-dependency-plugin (initialize) has copied the AARs of the dependency graph to
#   <build>/aar/main/*.aar  (compile scope: the support libraries)
#   <build>/aar/test/*.aar  (test scope: androidx.test monitor etc., brought by Robolectric)
# 1. explode each AAR into <build>/aar/x/<name>/ and its classes.jar (+ libs/*.jar) into
#    target/classes (main) or target/test-classes (test): both are on Maven's class paths;
# 2. run aapt once: R.java for the app and for every library package -> generated-sources/r,
#    plus the resource APK <build>/ifun.ap_ that Robolectric loads (test_config.properties).
set -euo pipefail
shopt -s nullglob
base=$1 out=$2 jar="$3/bin/jar"
fw=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$fw" ]; then
  echo "android-prep.sh: needs Debian's aapt: apt-get install -y aapt android-framework-res" >&2
  exit 1
fi

explode() { # <aar> <class dir>
  local d="$out/aar/x/$(basename "$1" .aar)"
  rm -rf "$d" && mkdir -p "$d" "$2"
  (cd "$d" && "$jar" xf "$1")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do (cd "$2" && "$jar" xf "$j"); done
}
for a in "$out"/aar/main/*.aar; do explode "$a" "$out/classes"; done
for a in "$out"/aar/test/*.aar; do explode "$a" "$out/test-classes"; done

res=(-S "$base/src/main/res")    # first -S wins on duplicates: the app overrides libraries
pkgs=()
for a in "$out"/aar/main/*.aar; do
  d="$out/aar/x/$(basename "$a" .aar)"
  [ -d "$d/res" ] && res+=(-S "$d/res")
  # a library with a non-empty R.txt has classes that use <its manifest package>.R
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
gen="$out/generated-sources/r"
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$fw" "${res[@]}" ${assets[@]+"${assets[@]}"} \
  -J "$gen" ${extra:+--extra-packages "$extra"} \
  -F "$out/ifun.ap_"
