#!/usr/bin/env bash
# Installs and starts what the runner and its tests need (run once, as root):
# PostgreSQL with role and databases, Chromium and chromedriver, Xvfb and openbox.
set -e
cd "$(dirname "$0")"

apt-get update -q
DEBIAN_FRONTEND=noninteractive apt-get install -y -q maven postgresql chromium chromium-driver xvfb xauth openbox

# PostgreSQL: start the cluster, create role automation and the two databases with the schema
pg_ctlcluster --skip-systemctl-redirect 15 main start 2>/dev/null || service postgresql start || true
for i in $(seq 1 30); do su postgres -c "pg_isready -q" && break; sleep 1; done
su postgres -c "psql -tAc \"SELECT 1 FROM pg_roles WHERE rolname='automation'\"" | grep -q 1 \
	|| su postgres -c "psql -c \"CREATE ROLE automation LOGIN PASSWORD 'automation'\""
for db in automation automation_test; do
	if ! su postgres -c "psql -tAc \"SELECT 1 FROM pg_database WHERE datname='$db'\"" | grep -q 1; then
		su postgres -c "createdb -O automation $db"
		PGPASSWORD=automation psql -q -h 127.0.0.1 -U automation -d $db -f db/schema.sql
	fi
done

# driverFactory names ./web_drivers/chromedriver.exe
mkdir -p web_drivers
ln -sf /usr/bin/chromedriver web_drivers/chromedriver.exe
