#!/bin/sh
# One-command build: makes Maven see AAR deps, compiles resources with aapt, runs mvn (default: test).
set -e
cd "$(dirname "$0")"
R=${M2:-$HOME/.m2/repository}
command -v aapt >/dev/null || { apt-get update -q && apt-get install -y -q aapt android-framework-res; }
mkdir -p build/boot
# The stand-in PC's self-signed certificate for localhost; the tests' JVM trusts it (pom.xml argLine).
[ -f build/stub.p12 ] || keytool -genkeypair -keystore build/stub.p12 -storetype PKCS12 -storepass stand-in \
  -alias stub -keyalg RSA -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 -validity 3650
# androidx POMs name AAR deps as <type>aar</type> (kept off class paths) or as jars that don't exist:
# drop the type in cached POMs, and store each AAR's classes.jar as the missing jar.
i=0
until mvn -B -q dependency:build-classpath -Dmdep.outputFile=build/cp.txt >build/boot/log 2>&1 &&
      ! grep -rlq --include=*.pom '<type>aar</type>' "$R"; do
  i=$((i+1)); [ $i -le 9 ] || { cat build/boot/log; exit 1; }
  grep -rl --include=*.pom '<type>aar</type>' "$R" | xargs -r sed -i '/<type>aar<\/type>/d'
  miss=$(grep -o '\(resolved: \|find artifact \).*' build/boot/log | grep -o '[^ ,]*:jar:[^ ,:]*' | sort -u)
  [ -n "$miss" ] || continue
  echo "$miss" | awk -F: 'BEGIN{print "<project><modelVersion>4.0.0</modelVersion><groupId>b</groupId><artifactId>b</artifactId><version>1</version><dependencies>"}
    {print "<dependency><groupId>"$1"</groupId><artifactId>"$2"</artifactId><version>"$4"</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"}
    END{print "</dependencies></project>"}' > build/boot/pom.xml
  mvn -B -q -f build/boot/pom.xml dependency:resolve
  for m in $miss; do
    f=$R/$(echo "$m" | awk -F: '{gsub(/\./,"/",$1); print $1"/"$2"/"$4"/"$2"-"$4}')
    unzip -p "$f.aar" classes.jar > "$f.tmp" && mv "$f.tmp" "$f.jar"
  done
done
# All AAR res -> one resource apk (Robolectric loads it) + R classes for each AAR package
rm -rf build/aar build/r build/r-classes; mkdir -p build/aar build/r build/r-classes
S= P= n=0
for j in $(tr : ' ' < build/cp.txt); do
  [ -f "${j%.jar}.aar" ] || continue
  n=$((n+1)) d=build/aar/$n
  unzip -qo "${j%.jar}.aar" 'res/*' AndroidManifest.xml -d "$d" >/dev/null 2>&1 || true
  [ -d "$d/res" ] || continue
  S="$S -S $d/res" P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
# aapt v1 predates <id/> and the API-31 attr android:lStar (androidx.core)
sed -i -e 's#<id name=#<item type="id" name=#' -e '/android:lStar/d' build/aar/*/res/values*/*.xml
# Debian's framework-res (API 29) predates android:dataExtractionRules (API 31): that line is left out here only.
sed '/android:dataExtractionRules/d' src/main/AndroidManifest.xml > build/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M build/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -J build/r -F build/app.apk --extra-packages "${P#:}"
rm build/r/com/evsatra/exoimg/R.java # the app keeps its hand-written R (ids pinned by res/values/public.xml)
javac -nowarn -d build/r-classes $(find build/r -name R.java)
[ $# -gt 0 ] || set -- test
exec mvn -B "$@"
