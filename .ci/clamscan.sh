#!/bin/sh
# clamscan with the test signature database, for ClamAVLocalClient and ClamAVScanner's local-binary
# location (both pass only "-", "-h" or "-V", so the database is named here).
# CLAMAV_DB overrides the database (a .hdb file or a folder of them).
root="$(cd "$(dirname "$0")/.." && pwd)"
exec clamscan -d "${CLAMAV_DB:-$root/src/test/resources/clamav/test.hdb}" "$@"
