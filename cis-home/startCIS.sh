#!/bin/sh
# Starts CIS from its home, the folder of this script.
#   startCIS.sh                                              the web program (JettyCISController)
#   startCIS.sh local <product> <logFolder>                  LocalCISController
#   startCIS.sh remote <project> <task> <product> <logFolder> RemoteCISController
CIS_HOME=$(cd "$(dirname "$0")" && pwd)
cd "$CIS_HOME" || exit 1
JAVA_OPTS="$JAVA_OPTS -Djava.system.class.loader=com.wm.cis.starter.CISClassLoader -Djava.awt.headless=true"
JAVA_OPTS="$JAVA_OPTS --add-exports java.xml/com.sun.org.apache.xerces.internal.parsers=ALL-UNNAMED"
CP="$CIS_HOME/lib/*"
case "$1" in
  local)
    exec java $JAVA_OPTS -cp "$CP" com.wm.cis.starter.LocalCISController "$CIS_HOME" "$2" "$3" ;;
  remote)
    exec java $JAVA_OPTS -cp "$CP" com.wm.cis.starter.RemoteCISController "$2" "$3" "$CIS_HOME" "$4" "$5" ;;
  *)
    mkdir -p logs/MAIN_CIS
    exec java $JAVA_OPTS -cp "$CP" com.wm.cis.starter.JettyCISController "$CIS_HOME" \
      >logs/MAIN_CIS/stdout.txt 2>logs/MAIN_CIS/stderr.txt ;;
esac
