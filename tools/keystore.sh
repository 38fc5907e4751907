#!/usr/bin/env bash
# Makes the stand-in server's key (every host of stubs/hosts as a subjectAltName) and a trust store
# holding its certificate for the JVM that runs the app. Nothing of it is committed.
# Usage: bash tools/keystore.sh <output dir>
set -euo pipefail
D=$1; mkdir -p "$D"
[ -f "$D/server.p12" ] && [ "$D/server.p12" -nt stubs/hosts ] && exit 0
rm -f "$D/server.p12" "$D/truststore.p12" "$D/server.crt"
SAN=$(awk '!/^#/ && NF>1 {for (i=2;i<=NF;i++) printf "%sdns:%s", (n++ ? "," : ""), $i}' stubs/hosts)
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in" \
  -ext "san=$SAN,ip:127.0.0.1" -keystore "$D/server.p12" -storetype PKCS12 -storepass standin -keypass standin >/dev/null 2>&1
keytool -exportcert -alias standin -keystore "$D/server.p12" -storepass standin -file "$D/server.crt" >/dev/null 2>&1
keytool -importcert -noprompt -alias standin -file "$D/server.crt" -keystore "$D/truststore.p12" -storetype PKCS12 -storepass standin >/dev/null 2>&1
