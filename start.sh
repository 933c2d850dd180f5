#!/usr/bin/env bash
# Starts the program: the backend stand-in comes up on 127.0.0.1 (port $PORT, 8089 by default),
# then Robolectric boots the app from its manifest and launcher and writes out the screen it
# shows (target/screen.txt and target/screen.png).
set -euo pipefail
cd "$(dirname "$0")"
PORT=${PORT:-8089}
mvn -B -q test-compile
mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/stub.classpath
java -cp "target/test-classes:$(cat target/stub.classpath)" com.solbevan.stub.StubBackendKt "$PORT" &
STUB=$!
trap 'kill $STUB' EXIT
for _ in $(seq 50); do (echo > /dev/tcp/127.0.0.1/$PORT) 2>/dev/null && break; sleep 0.2; done
mvn -B -q test -Dtest=StartApp -Dsolbevan.backend.url="http://127.0.0.1:$PORT" -Dsurefire.failIfNoSpecifiedTests=false
cat target/screen.txt
