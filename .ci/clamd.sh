#!/usr/bin/env bash
# Starts or stops a private clamd for the virus scanner tests.
#   .ci/clamd.sh start   installs ClamAV (Debian clamav, clamav-daemon) if missing, starts clamd on
#                        127.0.0.1:$CLAMD_PORT with the test signature database and waits for PONG
#   .ci/clamd.sh stop    stops that clamd
# Settings (the tests read CLAMD_PORT too): CLAMD_PORT (default 3310), CLAMD_DIR (config, database,
# pid and log; default /tmp/clamd-$CLAMD_PORT).
set -euo pipefail
root="$(cd "$(dirname "$0")/.." && pwd)"
port="${CLAMD_PORT:-3310}"
dir="${CLAMD_DIR:-/tmp/clamd-$port}"
pidfile="$dir/clamd.pid"

ping_clamd() {
    # clamd answers "zPING\0" with "PONG\0" and closes the connection
    local reply
    reply="$(timeout 5 bash -c "exec 3<>/dev/tcp/127.0.0.1/$port && printf 'zPING\0' >&3 && tr -d '\0' <&3" 2>/dev/null)" || return 1
    [ "$reply" = "PONG" ]
}

running_pid() {
    [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null && cat "$pidfile"
}

case "${1:-}" in
start)
    if ! command -v clamd >/dev/null || ! command -v clamscan >/dev/null; then
        export DEBIAN_FRONTEND=noninteractive
        apt-get update -q </dev/null
        apt-get install -y -q clamav clamav-daemon </dev/null
    fi
    if running_pid >/dev/null && ping_clamd; then
        echo "clamd already running on 127.0.0.1:$port (pid $(cat "$pidfile"))"
        exit 0
    fi
    if ping_clamd; then
        echo "port $port answers PING but is not this script's clamd; set CLAMD_PORT" >&2
        exit 1
    fi
    rm -rf "$dir"
    mkdir -p "$dir/db" "$dir/tmp"
    cp "$root/src/test/resources/clamav/test.hdb" "$dir/db/"
    cat > "$dir/clamd.conf" <<EOF
TCPSocket $port
TCPAddr 127.0.0.1
DatabaseDirectory $dir/db
TemporaryDirectory $dir/tmp
PidFile $pidfile
LogFile $dir/clamd.log
Foreground false
EOF
    clamd --config-file="$dir/clamd.conf" </dev/null
    for _ in $(seq 1 120); do
        if ping_clamd; then
            echo "clamd running on 127.0.0.1:$port (pid $(cat "$pidfile"), log $dir/clamd.log)"
            exit 0
        fi
        sleep 0.5
    done
    echo "clamd did not answer PING on 127.0.0.1:$port within 60 s; log:" >&2
    cat "$dir/clamd.log" >&2 || true
    exit 1
    ;;
stop)
    if pid="$(running_pid)"; then
        kill "$pid"
        for _ in $(seq 1 40); do
            kill -0 "$pid" 2>/dev/null || break
            sleep 0.25
        done
        echo "clamd stopped (pid $pid)"
    fi
    ;;
*)
    echo "usage: $0 start|stop" >&2
    exit 2
    ;;
esac
