#!/bin/sh
# Builds nukIM@S, installs the QuickTime for Java stand-in (target/QTJava.zip, the zip of the
# classes from stubs/) in the folder where NukimasQTUtils looks for it, and starts the program.
# JAVA_OPTS is passed to java. Given a main class and its arguments, it starts that class
# instead, for example:
#   sh start.sh ch.welrorel.nukimas.AviExporter in.mov out.avi
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests package dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory=target/lib
rm -f target/QTJava.zip
jar cfM target/QTJava.zip -C target/classes quicktime
# java.home + "\lib\ext", as NukimasQTUtils.checkQTJavaZip builds it: on Linux one folder whose
# name ends in \lib\ext, beside the JDK's own
JAVA_HOME_DIR=$(java -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java.home = //p')
EXT_DIR="$JAVA_HOME_DIR\\lib\\ext"
mkdir -p "$EXT_DIR"
cp target/QTJava.zip "$EXT_DIR/"
MAIN=${1:-ch.welrorel.nukimas.Nukimas}
[ $# -gt 0 ] && shift
exec java $JAVA_OPTS -cp "target/nukimas-1.0.jar:$EXT_DIR/QTJava.zip:target/lib/*" "$MAIN" "$@"
