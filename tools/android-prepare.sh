#!/usr/bin/env bash
# Build step run by maven-antrun-plugin in generate-sources: unpacks the AARs that
# maven-dependency-plugin copied to target/aars, puts their classes on the class path
# (target/classes), runs Debian's aapt for R.java and the resource apk, writes BuildConfig.java
# as the Android build would, and tells Robolectric where the apk and the manifest are.
# Arguments: VERSION_CODE VERSION_NAME UPDATE_ENFORCE MANAGER_AUTH_URL ONLINE_API_URL
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
A=$T/aar
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/main-sources" "$A" "$T/generated-sources/r" "$T/generated-sources/buildconfig"
mkdir -p "$A" "$T/classes" "$T/generated-sources/r" "$T/generated-sources/buildconfig/ir/evtalia/mobile" "$T/test-classes/com/android/tools"
packages=()
resources=()
for aar in "$T"/aars/*.aar; do
  dir=$A/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"
  done
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$package" ] && packages+=("$package")
  if [ -d "$dir/res" ]; then
    # aapt 1 rejects <id name="x"/> in values and the API 31 attribute android:lStar.
    find "$dir/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' -e '/android:lStar/d'
    resources+=(-S "$dir/res")
  fi
done
rm -f "$T/classes/META-INF/"*.SF "$T/classes/META-INF/"*.RSA "$T/classes/META-INF/"*.DSA
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx 'ir.evtalia.mobile' | paste -sd:)
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" --auto-add-overlay \
  --extra-packages "$extra" -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/generated-sources/buildconfig/ir/evtalia/mobile/BuildConfig.java" <<JAVA
/** Automatically generated file. DO NOT MODIFY */
package ir.evtalia.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "ir.evtalia.mobile";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = $1;
  public static final String VERSION_NAME = "$2";
  // Fields from build type: debug
  public static final boolean UPDATE_ENFORCE = $3;
  public static final String MANAGER_AUTH_BASE_URL = "$4";
  public static final String ONLINE_API_BASE_URL = "$5";
}
JAVA
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=ir.evtalia.mobile
PROPS
