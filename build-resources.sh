#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks each AAR that
# maven-dependency-plugin copied to target/aar, puts its classes on the class path
# (target/classes; test-only AARs into target/test-classes) and has aapt make R for the app,
# the SDK, the companion and every AAR package, plus target/resources.ap_ (with assets/) for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r $T/aar-x
res_args=()
packages=com.belravan.android.sdk.service:com.belravan.companion
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-x/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  fi
  case "$name" in
    androidx.test*) out=$T/test-classes ;;
    *) out=$T/classes ;;
  esac
  if [ -f "$dir/classes.jar" ]; then
    # exit code 11: nothing to extract (support-v4's classes.jar is empty)
    unzip -q -o "$dir/classes.jar" -d "$out" || [ $? -eq 11 ]
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    packages="$packages:$pkg"
  fi
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M AndroidManifest.xml \
  -S res "${res_args[@]}" -A assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$packages" -F $T/resources.ap_
