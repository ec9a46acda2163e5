#!/usr/bin/env bash
# Stand-in TLS: a self-signed certificate for the hosts in stubs/hosts (server.p12) and a trust
# store holding only it (truststore.p12), made once under the given folder.
set -euo pipefail
dir=$1
[ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=v.kuaishou.com" \
  -ext "SAN=dns:v.kuaishou.com,dns:v.kuaishouapp.com,dns:www.kuaishou.com,dns:media-api.example" \
  -keystore "$dir/server.p12" -storetype PKCS12 -storepass changeit
keytool -exportcert -rfc -alias standin -keystore "$dir/server.p12" -storepass changeit -file "$dir/standin.pem"
keytool -importcert -noprompt -alias standin -file "$dir/standin.pem" \
  -keystore "$dir/truststore.p12" -storetype PKCS12 -storepass changeit
