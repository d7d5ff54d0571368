#!/usr/bin/env bash
# Makes the key of the HTTPS and XMPP stand-ins (target/stubs/server.p12), the trust store that the
# JVM is given so that it trusts them (target/stubs/truststore.p12) and the same certificate as PEM
# for the native OpenSSL of libstrophe (target/stubs/standin.pem, SSL_CERT_FILE). Password: changeit.
set -euo pipefail
cd "$(dirname "$0")/.."
d=target/stubs
[ -f $d/standin.pem ] && exit 0
rm -rf $d
mkdir -p $d
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
    -ext SAN=dns:customercare.portal.example,dns:directline.botframework.com,dns:geo.typeright.example,dns:chat.example,dns:localhost,ip:127.0.0.1 \
    -keystore $d/server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias standin -keystore $d/server.p12 -storepass changeit -file $d/standin.crt
keytool -importcert -noprompt -alias standin -file $d/standin.crt -keystore $d/truststore.p12 \
    -storetype PKCS12 -storepass changeit
keytool -exportcert -rfc -alias standin -keystore $d/server.p12 -storepass changeit -file $d/standin.pem
