#!/usr/bin/env bash
# Starts the hosts (scripts/hosts.sh), builds the service and runs it on http://127.0.0.1:8080.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/hosts.sh
mvn -q -B package -DskipTests
exec java -Denv=LOCAL -jar target/chatbi-1.0.0.jar
