#!/usr/bin/env bash
# bash build-support/run.sh test : installs what is missing, starts the stubs, builds and runs every test.
# bash build-support/run.sh app  : the same, then starts MainActivity under Robolectric (the app's host here):
#                                  prints the text of its first screen and writes target/main-screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] || ! command -v unzip >/dev/null; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
bash stubs/start.sh
trap 'bash stubs/stop.sh' EXIT
if [ "${1:-test}" = app ]; then
  mvn -B -ntp -q test -Dtest=MainActivityTest
else
  mvn -B -ntp test
fi
