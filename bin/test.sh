#!/usr/bin/env bash
# The test command: builds, starts the stand-in server (and Xvfb when there is no display), runs
# every test inside the started client and ends on the line "N passed, N failed".
set -u
root=$(cd "$(dirname "$0")/.." && pwd)
cd "$root"
mvn -q -B package || exit 1
work=$(mktemp -d)
java stubs/server/StandInServer.java stubs/server/server.properties > "$work/server.log" 2>&1 &
pids=$!
trap 'kill $pids 2>/dev/null' EXIT
if [ -z "${DISPLAY:-}" ]; then
	Xvfb :97 -screen 0 1280x1024x24 > /dev/null 2>&1 &
	pids="$pids $!"
	export DISPLAY=:97
fi
for i in $(seq 60); do grep -q READY "$work/server.log" && break; sleep 1; done
grep -q READY "$work/server.log" || { cat "$work/server.log"; echo "0 passed, 1 failed"; exit 1; }
# The browser: a script that records each URL it is asked to open.
printf '#!/bin/sh\necho "$1" >> %s/browser.log\n' "$work" > "$work/browser.sh"
chmod +x "$work/browser.sh"
export ISXC_CLIENT_ALT_BROWSER_PATH=$work/browser.sh BROWSER_LOG=$work/browser.log SERVER_LOG=$work/server.log
export ISXC_WORKSPACE_PARENT=$work/workspaces
timeout 1500 bin/client.sh --example --tests -Disxc.hostname=127.0.0.1 -Disxc.port=18080 \
	-Disxc.username=admin -Disxc.password=adminpass 2>&1 | tee "$work/client.log"
summary=$(grep -E '^[0-9]+ passed, [0-9]+ failed$' "$work/client.log" | tail -n 1)
echo "${summary:-0 passed, 1 failed}"
case $summary in *" 0 failed") exit 0 ;; *) exit 1 ;; esac
