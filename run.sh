#!/bin/bash
# Starts the portal stand-in (stubs/portal) on port 18080, as src/main/resources/config.xml expects,
# and MicroEmulator's window with the MIDlet App.Main; stops the stand-in when the window closes.
set -e
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java stubs/portal/PortalServer.java 18080 &
portal=$!
trap 'kill $portal' EXIT
java -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main App.Main
