#!/bin/bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied
# the AARs to target/aars (main) and target/aars-test (test).
#  1. unzips every AAR; its classes.jar goes into target/classes (main) or
#     target/test-aar-classes (test), where the compilers and surefire see it;
#  2. aapt links src/main/res with every AAR's res/ against framework-res.apk:
#     target/resources.ap_ for Robolectric, R.java for se.zalbetec + com.base
#     (constant ids) and for each library package (non-constant ids).
set -euo pipefail
cd "$(dirname "$0")"
FRAMEWORK_RES=${1:-/usr/share/android-framework-res/framework-res.apk}
T=target
GEN=$T/generated-sources/r
rm -rf $T/aar $GEN
mkdir -p $T/aar $GEN $T/classes $T/test-aar-classes

res=(-S src/main/res)
libs=()
for aar in $T/aars/*.aar $T/aars-test/*.aar; do
  [ -f "$aar" ] || continue
  d=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  case $aar in $T/aars-test/*) out=$T/test-aar-classes ;; *) out=$T/classes ;; esac
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $out
  done
  [ $out = $T/classes ] || continue
  [ -d "$d/res" ] && res+=(-S "$d/res")
  # a library whose R.txt lists symbols needs an R class in its own package
  [ -s "$d/R.txt" ] && libs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done

common=(package -f -m --auto-add-overlay
        -M src/main/AndroidManifest.xml "${res[@]}" -I "$FRAMEWORK_RES" -J $GEN)
# app: resource APK + se.zalbetec.R and com.base.R (same ids, constants)
aapt "${common[@]}" -F $T/resources.ap_ --extra-packages com.base
# libraries: one R per library package, non-constant ids (same ids as above)
aapt "${common[@]}" --non-constant-id --custom-package "${libs[0]}" \
     --extra-packages "$(IFS=:; echo "${libs[*]:1}")"
