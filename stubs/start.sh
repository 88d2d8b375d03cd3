#!/usr/bin/env bash
# Starts the sync.example stand-ins (HTTPS server, and the DLNA renderer when present). Run: bash stubs/start.sh
set -euo pipefail
cd "$(dirname "$0")/.."
RUN=stubs/run
mkdir -p "$RUN"
bash stubs/stop.sh
if [ ! -f "$RUN/cert.pem" ] || [ ! -f "$RUN/key.pem" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=sync.example" \
    -addext "subjectAltName=DNS:sync.example" -keyout "$RUN/key.pem" -out "$RUN/cert.pem" 2>/dev/null
  rm -f "$RUN/truststore.p12"
fi
[ -f "$RUN/truststore.p12" ] || keytool -importcert -noprompt -alias sync.example -file "$RUN/cert.pem" \
  -keystore "$RUN/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
echo "127.0.0.1 sync.example" > "$RUN/hosts"
start() {  # name, script
  nohup python3 "$2" > "$RUN/$1.log" 2>&1 < /dev/null &
  echo $! > "$RUN/$1.pid"
}
start server stubs/server.py
[ -f stubs/dlna_renderer.py ] && start dlna_renderer stubs/dlna_renderer.py
for _ in $(seq 1 50); do
  if curl -sk -o /dev/null https://127.0.0.1:443/; then echo "stubs up: https://sync.example (127.0.0.1:443)"; exit 0; fi
  sleep 0.2
done
echo "server did not answer; see $RUN/server.log" >&2
exit 1
