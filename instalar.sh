#!/bin/bash
# Instala y arranca Firebird 3 y Xvfb, y crea de nuevo la base de datos de CFD desde basedatos/cfd.sql.
set -e
cd "$(dirname "$0")"
if ! dpkg -s firebird3.0-server xvfb >/dev/null 2>&1; then
        apt-get update
        echo "firebird3.0-server shared/firebird/sysdba_password/first_install password masterkey" | debconf-set-selections
        DEBIAN_FRONTEND=noninteractive apt-get install -y firebird3.0-server xvfb
fi
service firebird3.0 start
rm -f /var/lib/firebird/3.0/data/cfd.fdb
isql-fb -q -i basedatos/cfd.sql
