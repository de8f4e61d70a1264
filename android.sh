#!/bin/bash
# Run by pom.xml. Maven can't resolve the androidx POMs (their AARs have no type): this fetches the
# closure flat, unzips its classes into target/ and makes the R classes and app.ap_ with aapt.
set -e
cd "$(dirname "$0")"; mkdir -p target; cd target
d() { # scope type group version artifacts...
  local s=$1 t=$2 g=$3 v=$4; shift 4
  for a; do echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><scope>$s</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"; done
}
c=androidx.compose m="compile aar" x=org.jetbrains.kotlinx
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>x</artifactId><version>1</version><dependencies>'
  d $m $c.animation 1.7.6 animation-android animation-core-android
  d $m $c.foundation 1.7.6 foundation-android foundation-layout-android
  d $m $c.material 1.7.6 material-android material-icons-core-android material-ripple-android
  d $m $c.runtime 1.7.6 runtime-android runtime-saveable-android
  d $m $c.ui 1.7.6 ui-android ui-geometry-android ui-graphics-android ui-text-android ui-unit-android ui-util-android ui-tooling-preview-android
  d $m androidx.lifecycle 2.8.7 lifecycle-runtime-android lifecycle-runtime-compose-android lifecycle-viewmodel-android lifecycle-viewmodel-compose-android lifecycle-viewmodel-savedstate
  d $m androidx.room 2.7.0 room-runtime-android
  d $m androidx.sqlite 2.5.0 sqlite-android sqlite-framework-android
  d $m androidx.activity 1.9.3 activity activity-compose
  d $m androidx.core 1.13.1 core core-ktx
  d $m androidx.savedstate 1.2.1 savedstate
  d $m androidx.customview 1.0.0 customview-poolingcontainer
  d $m androidx.emoji2 1.3.0 emoji2
  d $m androidx.arch.core 2.2.0 core-runtime
  d $m androidx.tracing 1.0.0 tracing
  d compile jar androidx.lifecycle 2.8.7 lifecycle-common-jvm
  d compile jar androidx.room 2.7.0 room-common-jvm
  d compile jar androidx.collection 1.4.4 collection-jvm
  d compile jar androidx.annotation 1.8.0 annotation-jvm
  d compile jar androidx.arch.core 2.2.0 core-common
  d compile jar $x 1.8.1 kotlinx-coroutines-core-jvm kotlinx-coroutines-android
  # Test libraries, unzipped into target/test-classes.
  d provided aar $c.ui 1.7.6 ui-test-android ui-test-junit4-android
  d provided aar androidx.test 1.5.0 core
  d provided aar androidx.test 1.8.0 monitor
  d provided aar androidx.test.ext 1.1.5 junit
  d provided aar androidx.test.espresso 3.5.0 espresso-core
  d provided aar androidx.test.espresso 3.7.0 espresso-idling-resource
  d provided jar $x 1.8.1 kotlinx-coroutines-test-jvm
  d provided jar org.hamcrest 1.3 hamcrest-library
  echo '</dependencies></project>'; } > deps.xml
rm -rf m t aar gen; mkdir -p aar gen classes test-classes
mvn -q -f deps.xml dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory=m
mvn -q -f deps.xml dependency:copy-dependencies -DincludeScope=provided -DoutputDirectory=t
x() { unzip -qo "$1" -x 'META-INF/versions/*' module-info.class -d $into 2>/dev/null; }
res=() pkgs=()
for f in m/* t/*; do
  into=classes; [ ${f%%/*} = t ] && into=test-classes
  case $f in
    *.jar) x "$f" ;;
    *.aar) a=aar/$(basename "$f" .aar); unzip -qo "$f" -d $a
      [ -f $a/classes.jar ] && x $a/classes.jar
      if [ $into = classes ]; then
        pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $a/AndroidManifest.xml))
        if [ -d $a/res ]; then
          sed -i 's|<id name=\("[^"]*"\)/>|<item type="id" name=\1/>|; /android:lStar/d' $(find $a/res -name '*.xml')
          res+=(-S $a/res)
        fi
      fi ;;
  esac
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F app.ap_ --extra-packages $(IFS=:; echo "${pkgs[*]}")
javac -nowarn -d classes $(find gen -name R.java)
