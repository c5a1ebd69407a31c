#!/usr/bin/env bash
# Starts the hosts (scripts/hosts.sh), then builds the service and runs its tests.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/hosts.sh
mvn -B test
