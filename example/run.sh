#!/bin/sh
# Starts the example host. Settings are JVM options, e.g. -Dexample.services=DHCP-1
# Builds the project without tests, then runs the example with the runtime classpath Maven builds.
cd "$(dirname "$0")/.." || exit 1
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=runtime >&2 || exit 1
exec java "$@" -cp "example/target/classes:$(cat example/target/classpath.txt)" com.belbeno.service.example.ExampleHost
