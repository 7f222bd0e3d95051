#!/bin/sh
# Makes the stand-in server's certificate (for every host in stubs/hosts) and a Java trust store
# holding it, in target/stubs/. Idempotent.
set -e
cd "$(dirname "$0")/.."
out=target/stubs
[ -f "$out/truststore.jks" ] && exit 0
mkdir -p "$out"
san=$(awk '{for (i = 2; i <= NF; i++) printf "DNS:%s,", $i}' stubs/hosts)
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=stub -keyout "$out/key.pem" \
  -out "$out/cert.pem" -addext "subjectAltName=${san}IP:127.0.0.1" 2>/dev/null
keytool -importcert -noprompt -alias stub -file "$out/cert.pem" -keystore "$out/truststore.jks" \
  -storepass changeit >/dev/null
