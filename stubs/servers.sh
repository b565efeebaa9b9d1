#!/usr/bin/env bash
# Starts the app's two servers on this machine, waits until they answer, runs the given command,
# then stops them: the XMPP server (Debian's prosody, stubs/prosody) with a fresh self-signed
# certificate for securechat.example, and the web API stand-in (stubs/webapi).
# Usage: bash stubs/servers.sh COMMAND...
set -eu
cd "$(dirname "$0")/.."
RUN="$PWD/target/servers"
WEB_PORT=8089
rm -rf "$RUN" && mkdir -p "$RUN/data"
openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj "/CN=securechat.example" \
  -addext "subjectAltName=DNS:securechat.example" -keyout "$RUN/securechat.key" -out "$RUN/securechat.crt" 2>/dev/null
echo "CERTPLAIN:$(openssl x509 -in "$RUN/securechat.crt" -outform DER | xxd -p | tr -d '\n')" > "$RUN/certplain"
sed "s|RUN|$RUN|g" stubs/prosody/prosody.cfg.lua > "$RUN/prosody.cfg.lua"
prosody --config "$RUN/prosody.cfg.lua" -F > "$RUN/prosody.out" 2>&1 &
PIDS=$!
java stubs/webapi/WebApi.java "$WEB_PORT" > "$RUN/webapi.log" 2>&1 &
PIDS="$PIDS $!"
trap 'kill $PIDS 2>/dev/null || true' EXIT
for port in 5334 "$WEB_PORT"; do
  for _ in $(seq 100); do
    (echo > "/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
    sleep 0.2
  done
  (echo > "/dev/tcp/127.0.0.1/$port") 2>/dev/null || { echo "server on port $port did not start"; cat "$RUN"/*.out "$RUN"/*.log; exit 1; }
done
"$@"
