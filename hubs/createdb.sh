#!/bin/bash
# Creates the user "im" and, from the schema, each database named: bash hubs/createdb.sh imtest hub1 hub2
cd "$(dirname "$0")/.." || exit 1
mariadb -e "CREATE USER IF NOT EXISTS 'im'@'localhost' IDENTIFIED BY 'im'; GRANT ALL ON *.* TO 'im'@'localhost'" || exit 1
for db in "$@"; do
  mariadb -e "CREATE DATABASE IF NOT EXISTS $db" && mariadb "$db" < src/main/sql/schema.sql || exit 1
done
