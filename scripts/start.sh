#!/usr/bin/env bash
# Starts the app on its host, Robolectric, as a user would: MainActivity from its launcher intent,
# or, given a code, from a lormetra://activate?code=… link. Prints the texts on the screen and
# leaves a picture of it in target/screen.png. Usage: scripts/start.sh [CODE]
set -euo pipefail
cd "$(dirname "$0")/.."
scripts/services.sh start >/dev/null
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
jvm=$(mvn -q help:evaluate -Dexpression=test.jvm -DforceStdout)
java $jvm -Djdk.net.hosts.file=stubs/hosts -Dlormetra.code="${1:-}" \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
  org.junit.runner.JUnitCore com.lormetra.android.AppStart 2>/dev/null | grep -v '^\(JUnit version\|\.\|Time: \|$\)'
