#!/usr/bin/env bash
# Stops the stand-ins started by stubs/start.sh (by their pid files only).
cd "$(dirname "$0")/.."
for name in server dlna_renderer; do
  f=stubs/run/$name.pid
  [ -f "$f" ] || continue
  pid=$(cat "$f")
  if grep -qa "stubs/$name.py" "/proc/$pid/cmdline" 2>/dev/null; then
    kill "$pid"
    for _ in $(seq 1 25); do kill -0 "$pid" 2>/dev/null || break; sleep 0.2; done
  fi
  rm -f "$f"
done
