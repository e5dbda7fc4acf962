# Links the app's resources with the support library's through Debian's aapt and writes R.java
# (for the app and each library package) and target/resources.ap_, which Robolectric reads.
# target/test-resources.ap_ also holds src/test/res and src/test/assets, the tests' variants of
# the app's arrays under their own qualifiers; the tests and the launcher read that one.
set -e
T=target; rm -rf $T/aar $T/generated-sources/r $T/test-assets; mkdir -p $T/aar $T/classes $T/generated-sources/r
RES=""; PKGS=""
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename $aar .aar); unzip -qo $aar -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes -x 'META-INF/*' > /dev/null
  for j in $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/*' > /dev/null; done
  if [ -d $d/res ] && [ -n "$(ls -A $d/res)" ]; then RES="$RES -S $d/res"; fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1); PKGS="$PKGS:$p"
done
FW=/usr/share/android-framework-res/framework-res.apk
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I $FW -J $T/generated-sources/r --extra-packages ${PKGS#:} -A src/main/assets -F $T/resources.ap_
mkdir -p $T/test-assets; cp -r src/main/assets/. $T/test-assets/
[ -d src/test/assets ] && cp -r src/test/assets/. $T/test-assets/
TESTRES=""; [ -d src/test/res ] && TESTRES="-S src/test/res"
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $TESTRES $RES \
  -I $FW -A $T/test-assets -F $T/test-resources.ap_
