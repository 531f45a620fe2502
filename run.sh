#!/bin/sh
# Builds the MIDlet suite and opens it in MicroEmulator's window (the phone's stand-in), with the
# stand-in for the ECB and IMF rate pages (stubs/RateServer.java, publishing stubs/rates.txt)
# as the emulator's HTTP proxy. Needs a display.
set -e
cd "$(dirname "$0")"
PORT=${RATES_PORT:-8089}
mvn -q package -DskipTests dependency:copy -Dartifact=org.microemu:microemulator:2.0.4 -DoutputDirectory=target
java stubs/RateServer.java stubs/rates.txt "$PORT" &
rates=$!
trap 'kill $rates' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -jar target/microemulator-2.0.4.jar target/qcc.jar
