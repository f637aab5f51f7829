#!/usr/bin/env bash
# The start: the game-server stand-in (stubs/server) on this machine, then AppActivity under
# Robolectric pointed at it through the jackpot.api setting.
# Usage: bash start.sh [DATA_DIR]   (default stubs/server/data; PORT defaults to 18080)
set -eu
cd "$(dirname "$0")"
port=${PORT:-18080}
java stubs/server/GameServer.java "$port" "${1:-stubs/server/data}" &
server=$!
trap 'kill $server' EXIT
until (echo > "/dev/tcp/127.0.0.1/$port") 2>/dev/null; do sleep 0.2; done
mvn -B -q test -Dtest=AppStart -Djackpot.api="http://127.0.0.1:$port/t2api"
