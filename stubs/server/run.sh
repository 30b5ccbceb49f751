#!/usr/bin/env bash
# Stand-in server launcher: makes the key material in target/stand-in/ if absent, then either runs
# the stand-in server in the foreground (no arguments) or starts it in the background on
# 127.0.0.1:8094, runs CMD ARGS..., stops the server and exits with CMD's status.
# Usage: bash stubs/server/run.sh [CMD ARGS...]
set -euo pipefail
root=$(cd "$(dirname "$0")/../.." && pwd)
dir=$root/target/stand-in
port=8094
gson=${GSON_JAR:-$HOME/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar}
mkdir -p "$dir"
[ -f "$gson" ] || mvn -q -B dependency:get -Dartifact=com.google.code.gson:gson:2.10.1
if [ ! -f "$dir/server.p12" ] || [ ! -f "$dir/trust.jks" ]; then
    rm -f "$dir/server.p12" "$dir/trust.jks"
    keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
        -ext san=ip:127.0.0.1,dns:localhost -storetype PKCS12 -keystore "$dir/server.p12" \
        -storepass changeit -keypass changeit
    keytool -exportcert -rfc -alias stand-in -keystore "$dir/server.p12" -storepass changeit -file "$dir/server.crt"
    keytool -importcert -noprompt -alias stand-in -file "$dir/server.crt" -storetype JKS \
        -keystore "$dir/trust.jks" -storepass changeit
fi
server=(java -Djava.awt.headless=true -cp "$gson" "$root/stubs/server/StandInServer.java"
        "$root/stubs/server/data.json" "$port" "$dir/server.p12" changeit)
if [ $# -eq 0 ]; then
    exec "${server[@]}"
fi
"${server[@]}" >"$dir/server.log" 2>&1 &
pid=$!
stop() { kill "$pid" 2>/dev/null || true; wait "$pid" 2>/dev/null || true; }
trap stop EXIT
for i in $(seq 1 120); do
    if (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; then break; fi
    if ! kill -0 "$pid" 2>/dev/null || [ "$i" -eq 120 ]; then
        echo "stand-in server did not start:" >&2
        cat "$dir/server.log" >&2
        exit 1
    fi
    sleep 0.5
done
set +e
"$@"
status=$?
if [ $status -ne 0 ]; then
    echo "--- last lines of the stand-in server's log ($dir/server.log):" >&2
    tail -n 40 "$dir/server.log" >&2
fi
exit $status
