#!/usr/bin/env bash
# Run by Maven (generate-sources). Puts the classes of the androidx AARs and jars that
# maven-dependency-plugin copied to target/libs onto the class path (target/classes), builds the
# app's resources with Debian's aapt into target/resources.ap_ and compiles the R classes that the
# libraries read. The app's own R stays src/main/java/com/lorvalio/wear/R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar" "$T/r"
mkdir -p "$T/aar" "$T/r" "$T/classes"
res=() packages=()
for lib in "$T"/libs/*.aar; do
  dir="$T/aar/$(basename "$lib" .aar)"
  unzip -qo "$lib" -d "$dir"
  # unzip exits 11 when classes.jar holds only META-INF.
  [ -f "$dir/classes.jar" ] && { unzip -qo "$dir/classes.jar" -d "$T/classes" || [ $? = 11 ]; }
  if [ -d "$dir/res" ]; then
    # The API 29 framework that aapt reads lacks newer attributes such as android:lStar, and
    # this aapt reads ids only in the <item type="id"> form.
    find "$dir/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
      -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#' {} +
    res+=(-S "$dir/res")
  fi
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
for lib in "$T"/libs/*.jar; do unzip -qo "$lib" -d "$T/classes"; done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/r" --extra-packages "$extra" -F "$T/resources.ap_"
rm -rf "$T/r/com/lorvalio/wear"
javac -nowarn -d "$T/classes" $(find "$T/r" -name R.java)
