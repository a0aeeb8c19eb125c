#!/usr/bin/env bash
# Builds everything, lays a run folder (run/) as the installer would, starts the stand-ins of
# stubs/ (print-management server on :9192, GreenMail SMTP on :3025, its web API on :3080) and the service on :8080.
# Usage: ./start.sh [production|dev]     (Ctrl-C stops all three)
set -euo pipefail
cd "$(dirname "$0")"
profile=${1:-production}
secret=barista-dev-secret
mvn -B -q install -Dmaven.test.skip=true
mvn -B -q dependency:copy -Dartifact=com.icegreen:greenmail-standalone:2.1.13 -DoutputDirectory=run/lib
version=$(mvn -B -q help:evaluate -Dexpression=project.version -DforceStdout -N | sed "s/\x1b\[[0-9;]*m//g")
mkdir -p run/config run/bin/pdfanalyzer "run/app/v$version"
cp -r 001_barista/config/email-notifications run/config/
[ -d run/config/rooms/room-01 ] || { mkdir -p run/config/rooms/room-01/products &&
  cp 001_barista/src/main/resources/room-template/* run/config/rooms/room-01/; }
echo "$version" > run/.version
echo "secret=$secret" > run/secret.properties
for dir in run/bin/pdfanalyzer "run/app/v$version"; do
  cp -r stubs/pagecounter/pagecounter-linux stubs/target/stubs.jar stubs/target/lib "$dir/"
done
trap 'kill $(jobs -p) 2>/dev/null' EXIT
java -cp 'stubs/target/stubs.jar:stubs/target/lib/*' stubs.printserver.PrintServer \
  --port 9192 --secret "$secret" --smtp-port 3025 &
java -Dgreenmail.setup.test.smtp -Dgreenmail.hostname=127.0.0.1 -Dgreenmail.api.port=3080 -jar run/lib/greenmail-standalone-2.1.13.jar &
args=(--spring.profiles.active="$profile")
[ "$profile" = production ] && args+=(--papercut.secret=secret.properties)
cd run && java -jar "../001_barista/target/barista-$version.jar" "${args[@]}"
