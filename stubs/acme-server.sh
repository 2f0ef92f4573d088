#!/usr/bin/env bash
# Stand-in for Let's Encrypt's ACME servers: Debian's pebble (Let's Encrypt's ACME test server)
# behind nginx on 127.0.0.1:443, under the production and staging host names, with a throwaway CA
# that the JVM trusts through run/truststore.p12. Usage: stubs/acme-server.sh start|stop
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
run="$here/run"
names=(acme-v02.api.letsencrypt.org acme-staging-v02.api.letsencrypt.org)

start() {
  stop
  if ! command -v pebble >/dev/null || ! command -v nginx >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq pebble nginx-light >/dev/null
  fi
  mkdir -p "$run"
  cd "$run"
  if [ ! -f truststore.p12 ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj /CN=certmgr-stub-ca \
      -keyout ca.key -out ca.crt 2>/dev/null
    openssl req -newkey rsa:2048 -nodes -subj "/CN=${names[0]}" -keyout server.key -out server.csr 2>/dev/null
    printf 'subjectAltName=DNS:%s,DNS:%s\n' "${names[@]}" > server.ext
    openssl x509 -req -in server.csr -CA ca.crt -CAkey ca.key -CAcreateserial -days 365 \
      -extfile server.ext -out server.crt 2>/dev/null
    keytool -importcert -noprompt -alias certmgr-stub-ca -file ca.crt -keystore truststore.p12 \
      -storetype PKCS12 -storepass changeit >/dev/null 2>&1
  fi
  cat > pebble.json <<JSON
{"pebble": {"listenAddress": "127.0.0.1:14000", "managementListenAddress": "127.0.0.1:15000",
  "certificate": "$run/server.crt", "privateKey": "$run/server.key",
  "httpPort": 80, "tlsPort": 5001, "ocspResponderURL": "", "externalAccountBindingRequired": false}}
JSON
  cat > nginx.conf <<CONF
pid $run/nginx.pid;
error_log $run/nginx.log;
events {}
http {
  access_log off;
  server {
    listen 127.0.0.1:443 ssl;
    ssl_certificate $run/server.crt;
    ssl_certificate_key $run/server.key;
    proxy_set_header Host \$host;
    location = /directory { proxy_pass https://127.0.0.1:14000/dir; }
    location / { proxy_pass https://127.0.0.1:14000; }
  }
}
CONF
  pebble-challtestsrv -dns01 127.0.0.1:8053 -defaultIPv4 127.0.0.1 -defaultIPv6 "" -http01 "" \
    -https01 "" -tlsalpn01 "" -management 127.0.0.1:8055 > challtestsrv.log 2>&1 &
  echo $! > challtestsrv.pid
  PEBBLE_VA_NOSLEEP=1 PEBBLE_WFE_NONCEREJECT=0 PEBBLE_AUTHZREUSE=0 \
    pebble -config pebble.json -dnsserver 127.0.0.1:8053 > pebble.log 2>&1 &
  echo $! > pebble.pid
  nginx -c "$run/nginx.conf" -g 'daemon off;' > nginx.out 2>&1 &
  echo $! > nginx-main.pid
  for _ in $(seq 60); do
    if curl -sf --cacert ca.crt --resolve "${names[0]}:443:127.0.0.1" \
      "https://${names[0]}/directory" > /dev/null; then
      echo "ACME stand-in ready."
      return
    fi
    sleep 0.5
  done
  echo "ACME stand-in did not answer; see $run/*.log" >&2
  stop
  return 1
}

stop() {
  for pidfile in "$run"/challtestsrv.pid "$run"/pebble.pid "$run"/nginx-main.pid; do
    if [ -f "$pidfile" ]; then
      kill "$(cat "$pidfile")" 2>/dev/null || true
      rm -f "$pidfile"
    fi
  done
}

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
