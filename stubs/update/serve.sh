#!/usr/bin/env bash
# Stand-in for the app's update server, which can't be had here: serves version.json (beside this
# script) on the port of string/update_url, so that "업데이트 확인" gets a real answer.
# Edit version.json's versionName to try an update offer.
cd "$(dirname "$0")" && exec python3 -m http.server 8765 --bind 127.0.0.1
