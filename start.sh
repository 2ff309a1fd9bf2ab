#!/bin/bash
# The README's start: the server stand-in (standin.server.ServerStandIn) runs as its own process on
# this machine's ports 10241 (socket) and 10242 (HTTP), the ones the surefire settings point the app
# at; the app's launcher then runs under Robolectric (AppStart), its screen is saved as a PNG, and
# the server stops. Extra Maven flags (e.g. -o) can be given in MVN_FLAGS. Server log:
# target/start/server.log.
set -e
cd "$(dirname "$0")"
MVN="mvn -B $MVN_FLAGS"
CLS=target/classes/standin/server/ServerStandIn.class
if [ ! -f $CLS ] || [ -n "$(find stubs src/main pom.xml -newer $CLS -type f | head -1)" ]; then
    $MVN -q -DskipTests test-compile
fi
if [ ! -f target/runtime.cp ] || [ pom.xml -nt target/runtime.cp ]; then
    $MVN -q dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/runtime.cp
fi
mkdir -p target/start
java -cp "target/classes:$(cat target/runtime.cp)" standin.server.ServerStandIn 10241 10242 \
    </dev/null >target/start/server.log 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
for i in $(seq 100); do
    grep -q '^\[server\] socket port' target/start/server.log && break
    kill -0 $SERVER 2>/dev/null || { cat target/start/server.log; exit 1; }
    sleep 0.1
done
head -1 target/start/server.log
$MVN test -Dtest=AppStart
echo "START SCREEN: $PWD/target/start/main.png"
