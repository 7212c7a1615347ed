#!/usr/bin/env bash
# Unpacks the AARs (jetifying the two built on the old support library), makes R and the resources apk
# with Debian's aapt, puts the AARs' classes on the class path and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$(realpath -m "${BUILD_DIR:-target}")
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/src-build
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
if [ ! -s $T/jetifier-cp.txt ]; then
  mvn -q -f build/jetifier.xml dependency:build-classpath -Dmdep.outputFile="$T/jetifier-cp.txt"
fi
res=() pkgs=()
for aar in $(tr ':' ' ' < $T/aars.txt); do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -d "$dir" ]; then
    case "$name" in
      refresh-*|library-*)
        java -cp "$(cat $T/jetifier-cp.txt)" build/Jetify.java "$aar" "$T/aar/$name.jetified.aar"
        aar=$T/aar/$name.jetified.aar ;;
    esac
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    if [ -d "$dir/res" ]; then
      # aapt v1 does not know some aapt2-only syntax: rewrite it in the unpacked copy
      find "$dir/res" -name '*.xml' -path '*values*' -exec perl -0pi -e '
        s#<id name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g;
        s#(<attr name="android:[^"]+")\s+format="[^"]*"#$1#g;
        s#<dimen name="([^"]+)">(-?[0-9.]+%)</dimen>#<item name="$1" type="dimen" format="fraction">$2</item>#g;
        ' {} +
      macros=$(grep -rhoE '<macro name="[^"]+">[^<]*</macro>' "$dir/res" || true)
      while IFS= read -r m; do
        [ -n "$m" ] || continue
        n=$(sed -E 's/<macro name="([^"]+)">.*/\1/' <<<"$m"); v=$(sed -E 's/.*">([^<]*)<.*/\1/' <<<"$m")
        grep -rl "@macro/$n\b" "$dir/res" | xargs -r sed -i "s#@macro/$n\b#$v#g"
      done <<<"$macros"
      find "$dir/res" -name '*.xml' -exec perl -0pi -e 's#\s*<macro name="[^"]+">[^<]*</macro>##g' {} +
      find "$dir/res" -path '*layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
      # ConstraintLayout is not among the libraries: its attributes are dropped from library layouts
      find "$dir/res" -path '*layout*' -name '*.xml' -exec perl -0pi -e 's#\s+app:(layout_constraint\w*|barrier\w*|constraint_referenced_ids|layout_goneMargin\w*|flow_\w+)="[^"]*"##g' {} +
    fi
    target_classes=$T/aar-classes
    case "$aar" in */androidx/test/*) target_classes=$T/aar-test-classes ;; esac
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target_classes"
    for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$target_classes"; done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
      pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  fi
done
mkdir -p $T/aar-classes $T/aar-test-classes
cp -r $T/aar-classes/. $T/classes/ && cp -r $T/aar-test-classes/. $T/test-classes/
extra=$(IFS=:; echo "${pkgs[*]}")
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW -S src/main/res "${res[@]}" \
  "${assets[@]}" --extra-packages "$extra" -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.wt.vote
P
