#!/bin/sh
# Makes the self-signed TLS certificate of the local data-server replacement (dataserver.py) and a
# Java truststore holding it. Usage: sh makecert.sh <build dir>; writes <build dir>/stub-tls/.
set -e
out="${1:-target}/stub-tls"
mkdir -p "$out"
[ -s "$out/cert.pem" ] && [ -s "$out/key.pem" ] && [ -s "$out/truststore.jks" ] && exit 0
hosts=$(sed -e 's/#.*//' "$(dirname "$0")/hosts" | awk '{ for (i = 2; i <= NF; i++) print $i }' | grep -v '^localhost$')
san=$(for h in $hosts; do printf 'DNS:%s,' "$h"; done)
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=Local data server replacement" \
    -addext "subjectAltName=${san%,}" -keyout "$out/key.pem" -out "$out/cert.pem" 2>/dev/null
rm -f "$out/truststore.jks"
keytool -importcert -noprompt -alias stub-dataserver -file "$out/cert.pem" \
    -keystore "$out/truststore.jks" -storepass changeit -storetype JKS >/dev/null 2>&1
