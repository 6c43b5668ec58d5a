#!/usr/bin/env bash
# Lays the hub's install folder out under $ProgramFiles (the folder's name is read from
# HubConstant at run time), with the managing server's stand-in install beside it (sepm/:
# conf.properties, the registry file, the H2 database with its schema and seed data), starts the
# managing server's REST stand-in and the cloud stand-in, then starts the bridge through
# SimpleApplication with etc/bridge-config.json.
#
#   ProgramFiles   where to lay out (default: target/bridge/ProgramFiles)
#   CLOUD_DIRECT=1 bootstrap straight from the cloud stand-in (no R3 / identity service running);
#                  otherwise bootstrap goes through R3 on 127.0.0.1:8080/r3_epmp_i, whose static HTTP routes
#                  lead to the cloud stand-in on 127.0.0.1:8095 (README: Bridge).
#   STANDINS=0     do not start the stand-ins (they run elsewhere)
#   JAVA_OPTS      more JVM options for the bridge, e.g. -Ddbkey=<key> once install_configuration encrypted sensor.xml
set -euo pipefail
ROOT=$(cd "$(dirname "$0")/.." && pwd)
export ProgramFiles=${ProgramFiles:-$ROOT/target/bridge/ProgramFiles}
CP_FILE=$ROOT/platform/target/runtime-classpath.txt

mvn -q -f "$ROOT/pom.xml" -pl platform,stubs/bridge-hosts,stubs/system-proxy-util -am package \
    dependency:build-classpath -DskipTests -Dmdep.includeScope=runtime -Dmdep.outputFile="$CP_FILE"
CP="$ROOT/platform/target/classes:$ROOT/stubs/bridge-hosts/target/classes:$(cat "$CP_FILE")"

NAMES=$(printf '%s\n' \
    'System.out.println(com.lanretro.platform.common.HubConstant.CLOUD_HUB_INSTALL_DIR_NAME);' \
    'System.out.println(com.lanretro.platform.hub.util.SepmProperties.HKEY_LOCAL_MACHINE + "\\" + com.lanretro.platform.hub.util.SepmProperties.REG_KEY_BASE_PATH + "\\" + com.lanretro.platform.hub.util.SepmProperties.REG_KEY);' \
    '/exit' | jshell -q --class-path "$ROOT/platform/target/classes" -)
HUB_HOME="$ProgramFiles/$(sed -n 1p <<<"$NAMES")"
SEPM_HOME="$ProgramFiles/sepm"
INSTALL="$ROOT/platform/target/classes/hub-install"

mkdir -p "$HUB_HOME/bin" "$HUB_HOME/logs" "$HUB_HOME/data/work" "$HUB_HOME/data/upload" "$SEPM_HOME/tomcat/etc"
# etc is laid out once, so a restart keeps what the programs wrote there (markers, sensor.xml,
# uploader-config.conf, bridge-config.json); CLOUD_DIRECT switches the bootstrap URL either way below
[ -d "$HUB_HOME/etc" ] || cp -r "$INSTALL/etc" "$HUB_HOME/"
sed -i "s|@SEPM_HOME@|$SEPM_HOME|" "$HUB_HOME/etc/sensor.xml"
cp "$INSTALL/sepm/tomcat/etc/conf.properties" "$SEPM_HOME/tomcat/etc/"
export SEPM_REGISTRY_FILE="$SEPM_HOME/registry.properties"
printf '%s=%s/\n' "$(sed -n 2p <<<"$NAMES")" "$SEPM_HOME" > "$SEPM_REGISTRY_FILE"
cp "$ROOT/stubs/system-proxy-util/target/classes/native/libsystemproxyutil.so" "$HUB_HOME/bin/SystemProxyUtil.dll"
if [ "${CLOUD_DIRECT:-0}" = 1 ]; then
    sed -i 's|http://127.0.0.1:8080/r3_epmp_i/v2/bootstrap|http://127.0.0.1:8095/v2/bootstrap|' "$HUB_HOME/etc/bridge-config.json"
else
    sed -i 's|http://127.0.0.1:8095/v2/bootstrap|http://127.0.0.1:8080/r3_epmp_i/v2/bootstrap|' "$HUB_HOME/etc/bridge-config.json"
fi

DB_URL=$(sed -n 's|.*<property name="DatabaseURL">\([^<]*\)<.*|\1|p' "$HUB_HOME/etc/sensor.xml")
if [ ! -f "$SEPM_HOME/db/sem5.mv.db" ]; then
    for script in schema seed; do
        java -cp "$CP" org.h2.tools.RunScript -url "$DB_URL" -user sa -password sem-db-password \
            -script "$ROOT/platform/target/classes/sepm-db/$script.sql"
    done
fi

if [ "${STANDINS:-1}" = 1 ]; then
    SERVER_ID=$(sed -n 's/^scm.server.id=//p' "$SEPM_HOME/tomcat/etc/conf.properties")
    java -cp "$CP" com.lanretro.stubs.bridgehosts.SepmRestStandIn 8446 "$SERVER_ID" "$DB_URL" sa sem-db-password \
        > "$ProgramFiles/sepm-rest-standin.log" 2>&1 &
    ROOT_URL=$([ "${CLOUD_DIRECT:-0}" = 1 ] && echo - || echo http://127.0.0.1:8080/r3_epmp_i)
    TRUST=$([ "${CLOUD_DIRECT:-0}" = 1 ] && echo direct || echo trust-router)
    java -cp "$CP" com.lanretro.stubs.bridgehosts.CloudStandIn 8095 "$ROOT_URL" hubproduct0001 hub-product-password-1 \
        hubdevice0001 "$TRUST" > "$ProgramFiles/cloud-standin.log" 2>&1 &
    trap 'kill $(jobs -p) 2>/dev/null || true' EXIT
    sleep 3
fi

cd "$HUB_HOME"
java ${JAVA_OPTS:-} -cp "$CP" -Dlogback.configurationFile=etc/bridge-logback.xml \
    com.lanretro.lib.app.SimpleApplication -c etc/bridge-config.json
