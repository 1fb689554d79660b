#!/bin/bash
# Starts the app server's stand-in (stubs/server) in the background unless its port already
# answers, then waits for the port. Its output goes to stubs/server/target/server.log.
cd "$(dirname "$0")"
PORT=${CUTPIC_PORT:-8765}
answers() { (exec 3<>/dev/tcp/127.0.0.1/$PORT) 2>/dev/null; }
if ! answers; then
    mkdir -p target
    nohup mvn -B -q compile exec:java -Dexec.args=$PORT < /dev/null > target/server.log 2>&1 &
fi
for i in $(seq 300); do
    answers && { echo "CutPic server stand-in on http://127.0.0.1:$PORT/cutpic/"; exit 0; }
    sleep 1
done
echo "the server stand-in did not start; see stubs/server/target/server.log" >&2
exit 1
