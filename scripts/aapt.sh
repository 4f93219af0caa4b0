# Unpacks the AAR dependencies into target/ and links the app's and the libraries' resources with aapt (makes R).
set -e
cd target
for a in aar/*.aar; do n=${a%.aar}; rm -rf $n; mkdir -p $n; unzip -qo $a -d $n; if [ -f $n/classes.jar ]; then unzip -qo $n/classes.jar -d classes; fi; done
sed -i -E 's#<id name="([^"]*)" ?/>#<item type="id" name="\1"/>#g' aar/*/res/values*/*.xml
res=""; pk=""
for d in aar/*/; do if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then res="$res -S $d/res"; p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1); pk="$pk:$p"; fi; done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay --extra-packages ${pk#:} -M ../src/main/AndroidManifest.xml -S ../src/main/res $res -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_
