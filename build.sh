#!/bin/sh
# Una orden para una máquina nueva (Debian, root): instala Maven, aapt y android-framework-res si faltan,
# y ejecuta Maven (por defecto: test). Los argumentos van a Maven.
set -e
if ! command -v mvn >/dev/null 2>&1 || ! command -v aapt >/dev/null 2>&1 || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq maven aapt android-framework-res >/dev/null
fi
cd "$(dirname "$0")"
if [ $# -eq 0 ]; then set -- test; fi
exec mvn -B "$@"
