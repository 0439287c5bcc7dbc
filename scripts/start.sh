#!/usr/bin/env bash
# Starts the app on its host, Robolectric, as a user would: MainActivity from its launcher intent,
# or, given a code, from a lormetra://activate?code=… link. Prints the texts on the screen and
# leaves a picture of it in target/screen.png. Usage: scripts/start.sh [CODE]
set -euo pipefail
cd "$(dirname "$0")/.."
plain() { sed 's/\x1b\[[0-9;]*m//g'; }
scripts/services.sh start >/dev/null
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt 2>&1 | plain
jvm=$(mvn -q -B help:evaluate -Dexpression=test.jvm -DforceStdout 2>/dev/null | plain)
java $jvm -Djdk.net.hosts.file=stubs/hosts -Dlormetra.code="${1:-}" \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
  org.junit.runner.JUnitCore com.lormetra.android.AppStart 2>/dev/null | sed -e '/^JUnit version/d' -e '/^Time: /d' -e 's/^\.//'
