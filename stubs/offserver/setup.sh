#!/bin/sh
# Makes what the Open Food Facts stand-in (OffServer.java) and the app's JVM need, under the folder $1
# (default target/offserver; a relative path is taken from the project root). Files already there are kept.
#   offserver.p12  self-signed certificate for *.openfoodfacts.org (the server's key store)
#   truststore.p12 that certificate alone (javax.net.ssl.trustStore)
#   hosts          world, every country host and google.com -> 127.0.0.1 (jdk.net.hosts.file), with
#                  localhost and this machine's name, which a hosts file must also hold to resolve
#   hosts-offline  the same without google.com, so the app's connection check fails
# Both stores use the password below.
set -e
STOREPASS=changeit
HERE=$(cd "$(dirname "$0")" && pwd)
cd "$HERE/../.."
DIR=${1:-target/offserver}
mkdir -p "$DIR"

if [ ! -f "$DIR/offserver.p12" ]; then
    keytool -genkeypair -alias offserver -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=*.openfoodfacts.org" -ext "SAN=dns:world.openfoodfacts.org,dns:*.openfoodfacts.org" \
        -storetype PKCS12 -keystore "$DIR/offserver.p12" -storepass "$STOREPASS" -keypass "$STOREPASS"
fi
if [ ! -f "$DIR/truststore.p12" ]; then
    keytool -exportcert -rfc -alias offserver -keystore "$DIR/offserver.p12" -storepass "$STOREPASS" \
        -file "$DIR/offserver.crt"
    keytool -importcert -noprompt -alias offserver -file "$DIR/offserver.crt" \
        -storetype PKCS12 -keystore "$DIR/truststore.p12" -storepass "$STOREPASS"
fi
if [ ! -f "$DIR/hosts-offline" ]; then
    { echo "127.0.0.1 localhost $(hostname)"; java "$HERE/OffServer.java" --hosts; } > "$DIR/hosts-offline.tmp"
    mv "$DIR/hosts-offline.tmp" "$DIR/hosts-offline"
fi
if [ ! -f "$DIR/hosts" ]; then
    { cat "$DIR/hosts-offline"; echo "127.0.0.1 google.com"; } > "$DIR/hosts"
fi
