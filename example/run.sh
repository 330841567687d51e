#!/usr/bin/env bash
# Runs the example end to end: builds the plug-in, starts the Mailjet API stand-in (stubs/MailjetApi.java) on the
# proxy port, key and secret of the properties file, sends one message through the plug-in, stops the stand-in.
# Usage: example/run.sh [PROPERTIES DATA_JSON HTML_FILE]  (the example's own files when none are given)
set -euo pipefail
args=()
for file in "$@"; do args+=("$(realpath "$file")"); done
cd "$(dirname "$0")/.."
[ $# -gt 0 ] || args=(example/mailjet.properties example/data.json example/message.html)
setting() { sed -n "s/^model\.DataConsumers\.mailjet\.webservice\.$1[ \t]*[=:][ \t]*//p" "${args[0]}" | tr -d '\r'; }
port=$(setting proxy.port)

mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath
classpath="target/classes:$(cat target/classpath)"
java -cp "$classpath" stubs/MailjetApi.java "$port" "$(setting apikey)" "$(setting apisecret)" &
api=$!
trap "kill $api" EXIT
for i in $(seq 100); do (: </dev/tcp/127.0.0.1/"$port") 2>/dev/null && break; sleep 0.2; done
java -cp "$classpath" -Djavax.net.ssl.trustStore=stubs/api.mailjet.com.p12 -Djavax.net.ssl.trustStorePassword=changeit \
    example/Example.java "${args[@]}"
