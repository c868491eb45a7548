#!/usr/bin/env bash
# Builds the MIDlet and starts it in MicroEmulator's window, beside the licence stand-in
# (stubs/LicenceServer.java, always refuses), which the emulator reaches as its HTTP proxy.
# Where there is no display: xvfb-run ./start.sh
set -eu
cd "$(dirname "$0")"
PORT=${LICENCE_PORT:-8089}
mvn -B -q package -DskipTests dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
java -cp target/test-classes LicenceServer "$PORT" &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "$(cat target/classpath.txt)" \
  org.microemu.app.Main --appclasspath target/ninja.jar Ninja
