#!/usr/bin/env bash
# Starts the program: the content server stand-in, then the app from its launcher under Robolectric,
# which prints each screen and reads commands (tap TEXT, menu TITLE, type TEXT, ... quit; see README) from stdin.
# ./start.sh [--tablet]
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test-cp.txt -Dmdep.includeScope=test
exec java -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:target/aar/monitor/classes:$(cat target/test-cp.txt)" \
  com.talreria.core.DeviceShell "$@"
