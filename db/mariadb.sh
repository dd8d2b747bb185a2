#!/usr/bin/env bash
# Installs Debian's mariadb-server when it is missing, starts it, and creates the database and
# user that src/main/resources/database/database.properties names. Used by the README's start and
# by .ci/run; with --fresh (CI) the database is dropped first, so the tests start from an empty one.
set -euo pipefail
cd "$(dirname "$0")/.."
props=src/main/resources/database/database.properties
prop() { sed -n "s/^$1=//p" "$props" | tr -d '\r'; }

if ! command -v mariadbd >/dev/null 2>&1 && ! command -v mysqld >/dev/null 2>&1; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -q
    apt-get install -y -q mariadb-server
fi

if ! mariadb-admin ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    # The server keeps none of the caller's descriptors above 2: a flock held around this script
    # would otherwise stay held as long as the server runs.
    (for fd in $(ls /proc/$BASHPID/fd); do [ "$fd" -gt 2 ] && eval "exec $fd>&-"; done; mysqld_safe >/dev/null 2>&1 &)
    for _ in $(seq 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi

name=$(prop database.name); user=$(prop database.user); password=$(prop database.password)
[ "${1:-}" = "--fresh" ] && mariadb -e "DROP DATABASE IF EXISTS \`$name\`"
mariadb <<SQL
CREATE DATABASE IF NOT EXISTS \`$name\` CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS '$user'@'localhost' IDENTIFIED BY '$password';
GRANT ALL PRIVILEGES ON \`$name\`.* TO '$user'@'localhost';
FLUSH PRIVILEGES;
SQL
echo "MariaDB is up; database $name ready for $user"
