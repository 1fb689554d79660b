#!/bin/bash
# Starts the app as its launcher does, under Robolectric (its host here), with the app server's
# stand-in running: launches MainActivity and writes a screenshot of the screen to a PNG.
set -e
cd "$(dirname "$0")"
bash stubs/server/start.sh
mvn -B test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false | grep -E "Screenshot|BUILD|ERROR"
