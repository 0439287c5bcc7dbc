#!/usr/bin/env bash
# start | stop: the local STUN server (Debian's coturn on 127.0.0.1 and 127.0.0.2, ports 3478 and
# 3479) and the HTTPS stand-ins of stubs/, which the tests and the app's start reach.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target
case "${1:-}" in
  start)
    if ! pgrep -x turnserver >/dev/null; then
      turnserver -n --listening-ip=127.0.0.1 --listening-ip=127.0.0.2 --listening-port=3478 \
        --alt-listening-port=3479 --stun-only --no-cli >target/turnserver.log 2>&1 &
    fi
    stubs/start ;;
  stop)
    pkill -x turnserver || true
    stubs/stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
