#!/usr/bin/env bash
# Android part of the build. exec-maven-plugin runs it in generate-sources, with the project
# basedir as cwd, after maven-dependency-plugin:build-classpath has listed the AAR files in
# target/aar/main.path (compile scope) and target/aar/test.path (all scopes), in Maven's
# resolution order.
#  - classes.jar (+ libs/*.jar) of each main AAR -> target/classes  (compile + test class path)
#  - classes.jar of each test-only AAR           -> target/test-classes (test class path only)
#  - aapt: app res + AAR res -> R.java for the app, for every AAR package that has resources
#    (its own code uses <package>.R) and for EXTRA_PACKAGES; plus target/app.ap_ (resources.arsc,
#    compiled res, AndroidManifest.xml, assets), which Robolectric loads in binary resource mode
#  - target/test-classes/com/android/tools/test_config.properties points Robolectric at them
set -euo pipefail

FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
EXTRA_PACKAGES=com.syteza.htmlarchive   # the other Java package using R unqualified
MANIFEST=src/main/AndroidManifest.xml
T=target
X=$T/aar/exploded
GEN=$T/generated-sources/r         # added as a source root by exec-maven-plugin <sourceRoot>

command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$X" "$GEN"
mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes/com/android/tools"

n=0
# explode AAR_FILE CLASS_DIR: unzip the AAR to $X/<n>-<name> (kept in $d), its jars to CLASS_DIR
explode() {
  n=$((n + 1)); d=$X/$n-$(basename "$1" .aar)   # <n>-: two AARs may share a file name
  mkdir -p "$d"
  unzip -q -o "$1" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$2"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2"; done
  return 0
}

shopt -s nullglob
IFS=: read -r -a main_aars < "$T/aar/main.path" || true   # no trailing newline: read returns 1
IFS=: read -r -a all_aars < "$T/aar/test.path" || true

res_args=(-S src/main/res)   # aapt: the leftmost -S wins a conflict, so the app's res go first
pkgs=$EXTRA_PACKAGES
for aar in "${main_aars[@]}"; do
  explode "$aar" "$T/classes"
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then res_args+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    case ":$pkgs:" in *":$p:"*) ;; *) pkgs=$pkgs:$p ;; esac
  fi
done
for aar in "${all_aars[@]}"; do   # test-only AARs (androidx.test:monitor, ...): classes only
  case " ${main_aars[*]} " in *" $aar "*) ;; *) explode "$aar" "$T/test-classes" ;; esac
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)

# --auto-add-overlay: every -S after the first is an overlay; without it aapt rejects new names.
# --no-version-vectors: keep AppCompat's vector drawables in drawable/ (for API < 21 devices).
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" --extra-packages "$pkgs" \
  -F "$T/app.ap_"

# Robolectric 4.18.1 reads android_merged_manifest, android_resource_apk, android_custom_package
# (nothing else) from this file; assets come from the apk.
base=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/$MANIFEST
android_resource_apk=$base/$T/app.ap_
EOF
echo "android-build.sh: ${#main_aars[@]} AARs, $((${#res_args[@]} / 2)) res dirs, R in $pkgs"
