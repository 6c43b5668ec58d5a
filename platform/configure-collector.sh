#!/usr/bin/env bash
# Runs the hub's configure collector tool (ConfigureCollector) as the installer and the services
# run it: in the hub's install folder under $ProgramFiles, laid out by start-bridge.sh (run that
# first; its stand-ins serve the commands that reach the managing server's REST API and the
# cloud), with the command's key=value lines on standard input and its reply on the pipe named by
# hub.pipe.name (a FIFO or a plain file).
#
#   configure-collector.sh <command> [args...]
#
#   ProgramFiles   as for start-bridge.sh (default: target/bridge/ProgramFiles)
#   CLOUD_DIRECT=1 bootstrap straight from the cloud stand-in, as start-bridge.sh's CLOUD_DIRECT=1
#   MAIN=<class>   run another main class there instead (e.g. the transformer's example)
#   JAVA_OPTS      more JVM options, e.g. -Ddbkey=<key> as prunsrv gives the hub's services
#
# Windows parts: prunsrv is the stand-in script stubs/hub-windows/prunsrv (it records what it is
# told in bin/prunsrv.log), the Windows-ROOT key store the stand-in provider of stubs/hub-windows,
# which trusts the JDK's certificates plus those in the files named by WINDOWS_ROOT_CERTS.
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
export ProgramFiles=${ProgramFiles:-$ROOT/target/bridge/ProgramFiles}
CP_FILE=$ROOT/platform/target/runtime-classpath.txt

mvn -q -f "$ROOT/pom.xml" -pl platform,stubs/hub-windows -am test-compile dependency:build-classpath \
    -Dmdep.includeScope=runtime -Dmdep.outputFile="$CP_FILE" < /dev/null >&2
CP="$ROOT/platform/target/classes:$ROOT/platform/target/test-classes:$ROOT/stubs/hub-windows/target/classes:$(cat "$CP_FILE")"

NAME=$(printf '%s\n' 'System.out.println(com.lanretro.platform.common.HubConstant.CLOUD_HUB_INSTALL_DIR_NAME);' '/exit' \
    | jshell -q --class-path "$ROOT/platform/target/classes" -)
HUB_HOME="$ProgramFiles/$NAME"
SEPM_HOME="$ProgramFiles/sepm"
export SEPM_REGISTRY_FILE="$SEPM_HOME/registry.properties"
if [ ! -f "$SEPM_REGISTRY_FILE" ]; then
    echo "Lay the install folder out first: platform/start-bridge.sh" >&2
    exit 1
fi

# The installer's inputs beside what start-bridge.sh lays out: prunsrv, the managing server's ROOT.xml.
cp "$ROOT/stubs/hub-windows/prunsrv" "$HUB_HOME/bin/prunsrv"
ROOT_XML="$SEPM_HOME/tomcat/conf/Catalina/localhost/ROOT.xml"
if [ ! -f "$ROOT_XML" ]; then
    mkdir -p "$(dirname "$ROOT_XML")"
    sed "s|@SEPM_HOME@|$SEPM_HOME|" "$ROOT/platform/target/classes/hub-install/sepm/tomcat/conf/Catalina/localhost/ROOT.xml" > "$ROOT_XML"
fi
if [ "${CLOUD_DIRECT:-0}" = 1 ]; then
    sed -i 's|http://127.0.0.1:8080/r3_epmp_i/v2/bootstrap|http://127.0.0.1:8095/v2/bootstrap|' "$HUB_HOME/etc/configure_collector.json"
else
    sed -i 's|http://127.0.0.1:8095/v2/bootstrap|http://127.0.0.1:8080/r3_epmp_i/v2/bootstrap|' "$HUB_HOME/etc/configure_collector.json"
fi

cd "$HUB_HOME"
exec java ${JAVA_OPTS:-} -Djava.security.properties="$ROOT/stubs/hub-windows/windows-root.security" \
    -Dwindows.root.certs="${WINDOWS_ROOT_CERTS:-}" -Dlogback.configurationFile=etc/logback_collector_config.xml \
    -cp "$CP" "${MAIN:-com.lanretro.platform.hub.ConfigureCollector}" "$@"
