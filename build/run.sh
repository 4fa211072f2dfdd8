#!/bin/bash
# build/run.sh test: builds the app and runs its tests.
# build/run.sh start: launches MainActivity under Robolectric, prints what the first screen shows
# and saves it as target/screen.png.
# Both start the stand-in school server (stubs/server) first when it is not running, and stop it
# again at the end.
set -e
cd "$(dirname "$0")/.."
port=$(sed -n 's#^wsUrl=.*:\([0-9]*\)/.*#\1#p' src/main/res/raw/dev.properties)
if ! (echo > /dev/tcp/127.0.0.1/$port) 2>/dev/null; then
	python3 stubs/server/school_server.py > /tmp/school_server.log 2>&1 &
	trap "kill $!" EXIT
	for i in $(seq 50); do
		(echo > /dev/tcp/127.0.0.1/$port) 2>/dev/null && break
		sleep 0.2
	done
fi
case "$1" in
test) mvn -B test ;;
start) mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false ;;
*) echo "usage: build/run.sh test|start" >&2; exit 2 ;;
esac
