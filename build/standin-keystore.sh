#!/usr/bin/env bash
# Makes the key of the HTTPS stand-ins (target/stubs/server.p12) and the trust store that the
# JVM is given so that it trusts them (target/stubs/truststore.p12). Password: changeit.
set -euo pipefail
cd "$(dirname "$0")/.."
d=target/stubs
[ -f $d/truststore.p12 ] && exit 0
mkdir -p $d
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
    -ext SAN=dns:customercare.portal.example,dns:directline.botframework.com,dns:geo.typeright.example,dns:localhost,ip:127.0.0.1 \
    -keystore $d/server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias standin -keystore $d/server.p12 -storepass changeit -file $d/standin.crt
keytool -importcert -noprompt -alias standin -file $d/standin.crt -keystore $d/truststore.p12 \
    -storetype PKCS12 -storepass changeit
