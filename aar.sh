#!/usr/bin/env bash
# Paso de build: abre las AAR que copió Maven (target/aar), deja sus clases en target/classes,
# arma con aapt el APK de recursos que lee Robolectric y compila los R de las librerías.
set -e
cd target
rm -rf aar-x gen && mkdir -p aar-x gen classes
S=() P=()
for a in aar/*.aar; do
  d=aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    S+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F talkie.apk -J gen \
  --extra-packages "$(IFS=:; echo "${P[*]}")"
rm gen/cl/renmetec/talkie/R.java  # el R de la app es src/main/java/cl/renmetec/talkie/R.java
javac -nowarn -d classes $(find gen -name '*.java')
