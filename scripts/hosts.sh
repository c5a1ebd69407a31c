#!/usr/bin/env bash
# Starts what the service talks to, all on 127.0.0.1: MariaDB (database and user chatbi), the Elasticsearch
# node on 9200 and the stand-ins of stubs/ (LLM on 18001, platform services on 18002). Logs go to target/hosts/.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target/hosts

if ! command -v mariadbd >/dev/null 2>&1; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server
fi
if ! mysqladmin -uroot status >/dev/null 2>&1; then
  service mariadb start || (mysqld_safe >target/hosts/mariadb.log 2>&1 &)
  for _ in $(seq 60); do mysqladmin -uroot status >/dev/null 2>&1 && break; sleep 1; done
fi
mysql -uroot <<'SQL'
CREATE DATABASE IF NOT EXISTS chatbi DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'chatbi'@'localhost' IDENTIFIED BY 'chatbi';
CREATE USER IF NOT EXISTS 'chatbi'@'127.0.0.1' IDENTIFIED BY 'chatbi';
GRANT ALL ON chatbi.* TO 'chatbi'@'localhost';
GRANT ALL ON chatbi.* TO 'chatbi'@'127.0.0.1';
SQL

up() { curl -s -o /dev/null "http://127.0.0.1:$1/" ; }
if ! up 9200 || ! up 18001 || ! up 18002; then
  mvn -q -B -f stubs/pom.xml compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
  cp="stubs/target/classes:$(cat stubs/target/cp.txt)"
  start() { # port, log name, java arguments
    if ! up "$1"; then nohup java -cp "$cp" "${@:3}" </dev/null >"target/hosts/$2.log" 2>&1 & fi
  }
  start 9200 es -Xmx1g stubs.EsNode target/hosts/es 9200
  start 18001 llm stubs.LlmStub 18001
  start 18002 platform stubs.PlatformStub 18002 stubs/data
  for port in 9200 18001 18002; do
    for _ in $(seq 120); do up $port && break; sleep 1; done
    up $port || { echo "host on port $port did not start; see target/hosts/"; exit 1; }
  done
fi
echo "hosts are up: MariaDB 3306, Elasticsearch 9200, LLM 18001, platform 18002"
