#!/usr/bin/env bash
# Prepares an Android module for a plain-Maven build (run by exec-maven-plugin in generate-sources).
#  1. unpacks every AAR that maven-dependency-plugin copied to target/aar/{main,all}
#  2. merges each AAR's classes.jar (+ libs/*.jar) into target/classes (main) or target/test-classes (test-only AARs)
#  3. compiles app res + all AAR res with Debian's aapt (v1) into target/aapt/resources.ap_ and
#     library R classes into target/generated-sources/aapt
#  4. checks the committed app R.java against the ids aapt assigned, then drops aapt's app R.java
#  5. writes com/android/tools/test_config.properties for Robolectric (binary resources)
set -euo pipefail
export LC_ALL=C
BASE=$(cd "${1:?basedir}" && pwd)
T="$BASE/target"
APP_PKG=$(grep -o 'package="[^"]*"' "$BASE/src/main/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "android-res.sh: $AAPT missing (apt-get install -y aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "android-res.sh: $FRAMEWORK missing (apt-get install -y android-framework-res)" >&2; exit 1; }

unz() { # unz ZIP DEST  (Debian's unzip, else the JDK's jar tool)
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}
X="$T/aar/x"; GEN="$T/generated-sources/aapt"; OUT="$T/aapt"
rm -rf "$X" "$GEN" "$OUT"
mkdir -p "$X" "$GEN" "$OUT" "$T/classes" "$T/test-classes/com/android/tools"

RES_ARGS=(-S "$BASE/src/main/res")
PKGS=()
for aar in "$T"/aar/all/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  d="$X/$name"; mkdir -p "$d"
  unz "$aar" "$d"
  if [ -f "$T/aar/main/$name.aar" ]; then dest="$T/classes"; main=1; else dest="$T/test-classes"; main=0; fi
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unz "$j" "$dest"; fi
  done
  [ "$main" = 1 ] || continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 does not know the <id name="x"/> shorthand that aapt2-era AARs use
    find "$d/res" -path '*/values*' -name '*.xml' -exec \
      sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    RES_ARGS+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done

# framework attrs newer than API 29 (android:lStar ...), as a second -I
"$AAPT" package -f -x -M "$BASE/tools/framework-extra/AndroidManifest.xml" \
  -S "$BASE/tools/framework-extra/res" -F "$OUT/framework-extra.apk"

EXTRA=$(IFS=:; echo "${PKGS[*]}")
# The warnings 'entry index(..) is beyond type entryCount' come from the second -I and are harmless.
"$AAPT" package -f -m --auto-add-overlay \
  ${EXTRA:+--extra-packages "$EXTRA"} \
  -M "$BASE/src/main/AndroidManifest.xml" "${RES_ARGS[@]}" \
  -I "$FRAMEWORK" -I "$OUT/framework-extra.apk" \
  -F "$OUT/resources.ap_" -J "$GEN" 2> >(grep -v -e 'is beyond type entryCount' -e 'entry count inconsistent' >&2)

# committed R.java: every field that names a resource the res holds must carry the id aapt assigned
# (R.java also names resources no job uses; those are not in the res and are not compared)
APP_R_DIR="$GEN/${APP_PKG//.//}"
COMMITTED="$BASE/src/main/java/${APP_PKG//.//}/R.java"
fields() { # prints class.name=value (decimal) for int fields of a generated or hand-written R.java
  awk 'function dec(h,  i,n,c) { n=0; h=tolower(substr(h,3)); for (i=1;i<=length(h);i++) { c=index("0123456789abcdef",substr(h,i,1))-1; n=n*16+c } return sprintf("%d",n) }
       /class [A-Za-z_]+ *\{/ { for (i=1;i<=NF;i++) if ($i=="class") { c=$(i+1); sub(/\{.*/,"",c) } }
       /static (final )?int [A-Za-z_0-9]+ *= *(0x[0-9a-fA-F]+|[0-9]+) *;/ {
         s=$0; sub(/.*static (final )?int /,"",s); sub(/;.*/,"",s); gsub(/ /,"",s); split(s,kv,"=");
         v=kv[2]; if (v ~ /^0x/) v=dec(v); print c "." kv[1] "=" v }' "$1" | sort
}
if [ -f "$COMMITTED" ]; then
  cmp=$(awk -F= 'NR==FNR { a[$1]=$2; next } ($1 in a) { if (a[$1]==$2) ok++; else print "  R." $1 "=" $2 "  aapt: " a[$1] }
                END { print "agree " ok+0 }' <(fields "$APP_R_DIR/R.java") <(fields "$COMMITTED"))
  pinned=$(grep -c '<public ' "$BASE/src/main/res/values/public.xml")
  if [ "$(tail -1 <<<"$cmp")" != "agree $pinned" ]; then
    echo "android-res.sh: committed R.java disagrees with aapt (pin each resource in res/values/public.xml):" >&2
    echo "$cmp (public.xml pins $pinned)" >&2
    exit 1
  fi
  mv "$APP_R_DIR/R.java" "$OUT/app-R.java.generated"
fi

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$OUT/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=$APP_PKG
PROPS
echo "android-res.sh: $(ls "$T"/aar/all/*.aar | wc -l) AARs, R for: ${EXTRA//:/ }"
