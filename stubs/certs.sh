#!/bin/sh
# Makes the stand-in server's certificate (for every host in stubs/hosts) and a Java trust store
# holding it, in target/stubs/. Idempotent; one certificate per machine (kept in $TMPDIR), so that
# checkouts side by side trust the one server that listens on 443.
set -e
cd "$(dirname "$0")/.."
out=target/stubs
cache=${TMPDIR:-/tmp}/branetia-stub-certs
[ -f "$out/truststore.jks" ] && exit 0
mkdir -p "$out" "$cache"
if [ ! -f "$cache/truststore.jks" ]; then
  san=$(awk '{for (i = 2; i <= NF; i++) printf "DNS:%s,", $i}' stubs/hosts)
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=stub -keyout "$cache/key.pem" \
    -out "$cache/cert.pem" -addext "subjectAltName=${san}IP:127.0.0.1" 2>/dev/null
  keytool -importcert -noprompt -alias stub -file "$cache/cert.pem" -keystore "$cache/truststore.jks" \
    -storepass changeit >/dev/null
fi
cp "$cache/key.pem" "$cache/cert.pem" "$cache/truststore.jks" "$out/"
