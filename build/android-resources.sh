#!/usr/bin/env bash
# Puts each AAR's classes on the class path (target/classes), makes R and the resources apk
# (target/app.ap_) with Debian's aapt from src/main/res and the libraries' resources.
set -euo pipefail
T=target
mkdir -p $T/classes $T/generated-sources/r
lib_res=() packages=()
for aar in $T/aars/*/*.aar; do
  d=${aar%.aar}
  if [ ! -d "$d" ]; then
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/*'; done
    if [ -d "$d/res" ]; then
      # aapt (API 29) rejects four forms in these resources: rewrite the unpacked copies.
      find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:([^"]*)"#<attr name="android:\1"#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g' {} +
      find "$d/res" -path '*layout*' -name '*.xml' -exec sed -i 's#="@id/#="@+id/#g' {} +
    fi
  fi
  if [ -d "$d/res" ]; then
    lib_res+=(-S "$d/res")
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    # Only the libraries whose code reads its own R need it generated.
    if [ -f "$d/classes.jar" ] && { unzip -p "$d/classes.jar" || true; } | grep -aq "${pkg//.//}/R\\$"; then packages+=("$pkg"); fi
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -A src/main/assets -F $T/app.ap_ -J $T/generated-sources/r \
  --extra-packages "$extra" -S src/main/res "${lib_res[@]}"
javac -nowarn -d $T/classes $(find $T/generated-sources/r -name R.java)
