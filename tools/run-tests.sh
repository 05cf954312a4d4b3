#!/usr/bin/env bash
# One command from a clean checkout: installs the two Debian packages the resource step needs
# (if missing), then builds the app and runs the Robolectric tests.
set -euo pipefail
cd "$(dirname "$0")/.."

if ! command -v aapt2 >/dev/null || ! command -v aapt >/dev/null \
   || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  sudo=""; [ "$(id -u)" -eq 0 ] || sudo="sudo"
  $sudo apt-get update -q
  DEBIAN_FRONTEND=noninteractive $sudo apt-get install -y -q aapt android-framework-res
fi

exec mvn -B test "$@"
