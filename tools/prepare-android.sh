#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): puts each AAR's classes on the
# main or test class path, links the app's and the AARs' resources with Debian's aapt into R.java
# and a resource APK for Robolectric, and makes the TLS key and trust stores of the back-end
# stand-in (stubs/BackendStub.kt).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar/x" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes" "$t/generated-sources/r" "$t/aar/x"
res=(-S src/main/res)
pkgs=()
for aar in "$t"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar/x/$name"
  unzip -q -o "$aar" -d "$dir"
  out="$t/test-classes"
  [ -f "$t/aar/main/$name.aar" ] && out="$t/classes"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  [ "$out" = "$t/classes" ] || continue
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects the newer '<id name="x"/>' form; '<item type="id" .../>' means the same.
    { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_"

if [ ! -f "$t/stub-trust.p12" ]; then
  names=api.statusserver.example,api.filter-service.example,api.blocker.example,api.feedback-service.example,api.service.example
  keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.statusserver.example \
    -ext "SAN=DNS:${names//,/,DNS:},DNS:localhost" -keystore "$t/stub-server.p12" -storetype PKCS12 \
    -storepass changeit -keypass changeit
  keytool -exportcert -alias server -keystore "$t/stub-server.p12" -storepass changeit -file "$t/stub-server.crt"
  keytool -importcert -noprompt -alias server -file "$t/stub-server.crt" -keystore "$t/stub-trust.p12" \
    -storetype PKCS12 -storepass changeit
fi
