#!/usr/bin/env bash
# Makes what a test run needs to reach the Hub stand-in (stubs/hub) on this machine, under
# target/hub/ (never committed): a hosts file mapping the app's Hub host names (the events host
# and the *.pelnenix.com hosts in strings.xml) to 127.0.0.1, for -Djdk.net.hosts.file; and a
# self-signed certificate for those names: key.p12 for the stand-in, trust.p12 for the app's
# clients (-Djavax.net.ssl.trustStore). The certificate is made again when the names change.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/hub
pass=hubstandin
mkdir -p "$out"
strings=src/main/res/values/strings.xml
env=$(sed -n 's:.*<string name="cc_environment">\([a-z]*\)</string>.*:\1:p' "$strings")
hosts=(events.pelnenix.com)
[ -n "$env" ] && [ "$env" != production ] && hosts+=("events.$env.pelnenix.com")
hosts+=($(sed -n 's:.*<string name="[a-z_]*">\([a-z0-9.-]*\.pelnenix\.com\)</string>.*:\1:p' "$strings"))
line="127.0.0.1 localhost ${hosts[*]}"
if [ ! -f "$out/trust.p12" ] || [ "$(cat "$out/hosts" 2>/dev/null)" != "$line" ]; then
    rm -f "$out/key.p12" "$out/trust.p12" "$out/hub.crt"
    san=$(printf 'dns:%s,' "${hosts[@]}")ip:127.0.0.1
    keytool -genkeypair -noprompt -alias hub -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=Hub stand-in" -ext "SAN=$san" \
        -keystore "$out/key.p12" -storetype PKCS12 -storepass "$pass" -keypass "$pass" 2>/dev/null
    keytool -exportcert -alias hub -keystore "$out/key.p12" -storepass "$pass" -file "$out/hub.crt" 2>/dev/null
    keytool -importcert -noprompt -alias hub -file "$out/hub.crt" \
        -keystore "$out/trust.p12" -storetype PKCS12 -storepass "$pass" 2>/dev/null
    echo "$line" > "$out/hosts"
fi
