#!/bin/bash
# The start command: builds, starts the server stand-in (port $PORT, default 8080), then the start
# runner (StartTest with ScreenRunner, under Robolectric) prints each screen of the app's start.
set -euo pipefail
cd "$(dirname "$0")"
export MAVEN_OPTS="${MAVEN_OPTS:-} -Xmx6g"
port=${PORT:-8080}
mvn -B -q test-compile
mvn -B -q dependency:build-classpath -Dmdep.includeArtifactIds=gson -Dmdep.outputFile=target/gson.cp
java -cp "target/classes:$(cat target/gson.cp)" server.xy.ixbero.vvlive.server.StubServer "$port" &
server=$!
trap 'kill $server' EXIT
mvn -B surefire:test -Dtest=StartTest -Dvvlive.server="http://127.0.0.1:$port/"
