#!/usr/bin/env bash
# Starts the mod as a console server (after `mvn -B package -DskipTests`): example/run.sh [--client] [WORLD_FOLDER]
here="$(cd "$(dirname "$0")" && pwd)"
exec java -cp "$here/target/classes:$(cat "$here/target/classpath.txt")" com.talvatra.mc17101.example.ForgeStart "$@"
