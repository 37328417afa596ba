#!/usr/bin/env bash
# Stand-in for the app's Parse Server: start/stop it (run as root).
#   backend.sh start  -> PostgreSQL 15 + PostGIS (throw-away cluster on 127.0.0.1:5433) and
#                        parse-server on http://127.0.0.1:1337/parse; seeds a new database.
#   backend.sh stop   -> stops parse-server and that PostgreSQL cluster.
# State (database, logs, files, mails.jsonl, sms.jsonl, push.jsonl): $PARSE_STANDIN_STATE,
# default /tmp/tokotown-parse-standin (must be reachable by the postgres user). Idempotent.
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
export PARSE_STANDIN_STATE=${PARSE_STANDIN_STATE:-/tmp/tokotown-parse-standin}
STATE=$PARSE_STANDIN_STATE PG_PORT=5433 PGBIN=/usr/lib/postgresql/15/bin
pg() { runuser -u postgres -- "$PGBIN/$@"; }

case "${1:-}" in
stop)
  if [ -f "$STATE/parse.pid" ]; then
    pid=$(cat "$STATE/parse.pid"); kill "$pid" 2>/dev/null || true
    for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    kill -9 "$pid" 2>/dev/null || true; rm -f "$STATE/parse.pid"
  fi
  if [ -f "$STATE/pg/postmaster.pid" ]; then pg pg_ctl -D "$STATE/pg" -m fast -s stop || true; fi
  exit 0 ;;
start) ;;
*) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac

mkdir -p "$STATE/run" "$STATE/logs" && chmod 755 "$STATE"
if [ ! -x "$PGBIN/initdb" ] || [ ! -f /usr/share/postgresql/15/extension/postgis.control ]; then
  { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends \
      postgresql-15 postgresql-15-postgis-3; } >"$STATE/apt.log" 2>&1 || { cat "$STATE/apt.log" >&2; exit 1; }
fi
[ -d "$HERE/node_modules/parse-server" ] || (cd "$HERE" && npm ci --no-audit --no-fund --loglevel=error)

chown postgres: "$STATE/run"
[ -f "$STATE/pg/PG_VERSION" ] || { install -d -o postgres "$STATE/pg"
  pg initdb -D "$STATE/pg" -U postgres -A trust -E UTF8 --no-locale >/dev/null; }
pg pg_ctl -D "$STATE/pg" status >/dev/null || pg pg_ctl -D "$STATE/pg" -l "$STATE/run/pg.log" -w -s \
  -o "-c listen_addresses=127.0.0.1 -p $PG_PORT -k $STATE/run -c fsync=off" start
psql="$PGBIN/psql -h 127.0.0.1 -p $PG_PORT -U postgres -qtAX"
[ "$($psql -c "SELECT 1 FROM pg_database WHERE datname='parse'")" = 1 ] || $psql -c "CREATE DATABASE parse"
$psql -d parse -c "SET client_min_messages=warning; CREATE EXTENSION IF NOT EXISTS postgis"  # $nearSphere

if ! { [ -f "$STATE/parse.pid" ] && kill -0 "$(cat "$STATE/parse.pid")" 2>/dev/null; }; then
  unset PORT $(compgen -e | grep '^PARSE_SERVER_' || true)  # the CLI lets these override config.js
  export PARSE_DATABASE_URI="postgres://postgres@127.0.0.1:$PG_PORT/parse" PARSE_SERVER_LOGS_FOLDER="$STATE/logs"
  (cd "$STATE" && exec nohup node "$HERE/node_modules/parse-server/bin/parse-server" "$HERE/config.js" \
    >"$STATE/parse.log" 2>&1) &
  echo $! >"$STATE/parse.pid"
  up=
  for _ in $(seq 120); do
    if curl -sf http://127.0.0.1:1337/parse/health >/dev/null; then up=1; break; fi
    kill -0 "$(cat "$STATE/parse.pid")" 2>/dev/null || break; sleep 0.5
  done
  [ -n "$up" ] || { echo "parse-server did not come up; see $STATE/parse.log" >&2; tail -20 "$STATE/parse.log" >&2; exit 1; }
fi
node "$HERE/seed.js"  # loads the seed rows into a new database only
echo "parse-server stand-in ready: http://127.0.0.1:1337/parse (state $STATE)"
