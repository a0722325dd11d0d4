#!/bin/bash
# Runs in process-resources (from maven-antrun-plugin), after maven-dependency-plugin copied the AARs to target/aars.
# 1. unzips each AAR's classes.jar (+ libs/*.jar) into target/classes (test-only AARs into target/test-classes)
# 2. runs aapt over app res + every AAR's res -> target/resources.ap_ and R.java for the app and every AAR package
# 3. compiles the R classes into target/classes
set -eu
T=target; X=$T/aar-x
rm -rf $X $T/gen && mkdir -p $X $T/gen $T/classes $T/test-classes
pkgs=com.lannerix.app.mybrain; res=()
for f in $T/aars/*.aar; do
  d=$X/$(basename $f .aar)
  unzip -qo $f -d $d
  case $(basename $f) in androidx.test*|*.ui-test*) dest=$T/test-classes ;; *) dest=$T/classes ;; esac
  for j in $d/classes.jar $d/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d $dest
  done
  p=$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | head -1 | cut -d'"' -f2)
  pkgs=$pkgs:$p
  if [ -d $d/res ]; then
    # aapt (v1) knows neither the <id name=".."/> shorthand nor android:lStar (API 31)
    find $d/res -path '*/values*' -name '*.xml' | xargs -r sed -i -E '/android:lStar/d; s#<id name="([^"]*)" */>#<item name="\1" type="id"/>#g'
    res+=(-S $d/res)
  fi
done
rm -f $T/classes/META-INF/MANIFEST.MF $T/test-classes/META-INF/MANIFEST.MF
aapt package -f -m --auto-add-overlay --non-constant-id --no-crunch \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/gen --extra-packages $pkgs -F $T/resources.ap_
# the app keeps its committed R (src/main/java); public.xml pins its ids
rm $T/gen/com/lannerix/app/mybrain/R.java
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
