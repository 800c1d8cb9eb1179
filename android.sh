#!/bin/sh
# Build step run by Maven (antrun): unpacks the AARs that the dependency plugin copied, puts their
# classes on the class paths, links the app's resources with theirs through Debian's aapt (R and the
# resource apk) and tells Robolectric where the app is. Arguments: the build folder, framework-res.apk.
set -e
target=$1
app=$(pwd)
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res=""
packages=""
for aar in "$target"/aar/*.aar "$target"/aar-test/*.aar; do
  dir=${aar%.aar}
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  case $aar in
    */aar-test/*) (cd "$target/test-classes" && jar xf "$dir/classes.jar") ;;
    *) (cd "$target/classes" && jar xf "$dir/classes.jar")
       [ -d "$dir/res" ] && res="$res -S $dir/res"
       [ -s "$dir/R.txt" ] && packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")" ;;
  esac
done
aapt package -f -m --auto-add-overlay -M "$app/src/main/AndroidManifest.xml" -S "$app/src/main/res" $res \
  -I "$2" -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "${packages#:}"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$app/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=ankit.developer.unknowns.screenwakeupapp
EOF
