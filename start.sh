#!/bin/bash
# Starts the app as its launcher does, under Robolectric (its host here); the build starts the app
# server's stand-in: launches MainActivity and writes a screenshot of the screen to a PNG.
set -e
cd "$(dirname "$0")"
mvn -B test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false | grep -E "Screenshot|BUILD|ERROR"
