#!/bin/bash
# Starts one hub with its settings: bash hubs/run.sh hub1
cd "$(dirname "$0")/.." && set -a && . "hubs/$1.env" && set +a || exit 1
mkdir -p "$USERS_DATA" "$TMP" "$DATA_HOME" "$CASES_HOME"
exec mvn -q jetty:run -Djetty.http.port="$PORT" -Djetty.tmp="$HUB_HOME/jetty"
