#!/usr/bin/env bash
# Starts the stand-in servers on 127.0.0.1 and MicroEmulator's window with the built JAD.
# Build first (mvn -B verify, or mvn -B package -DskipITs). Needs a display: under Xvfb,
#   xvfb-run -a stubs/start.sh
# A second phone beside a running first one: stubs/start.sh --second-phone <dir> starts only the
# emulator, with <dir> as its user.home (its own record stores), against the first start's stand-ins.
set -eu
cd "$(dirname "$0")/.."
mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/emulator.cp
cp="$(cat target/emulator.cp)"
home=""
if [ "${1:-}" = "--second-phone" ]; then
    home="$2"
else
    java -cp target/test-classes stubs.ResourceServer 18080 stubs/resource-data &
    servers=$!
    java -cp target/test-classes stubs.Gateway 18081 stubs/gateway-data/users.txt 18082 &
    servers="$servers $!"
    trap 'kill $servers 2>/dev/null' EXIT
fi
java ${home:+"-Duser.home=$home"} -cp "$cp:target/im-phone-api.jar" org.microemu.app.Main --propertiesjad target/im.jad --appclasspath target/im.jar ts.im.ui.IM
