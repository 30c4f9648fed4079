#!/usr/bin/env bash
# Builds the plug-in and runs it in Keycloak 26.5.5 (under target/) with the backend API stand-in from stubs/.
set -euo pipefail
cd "$(dirname "$0")"
KC=target/keycloak-26.5.5
mvn -B package
[ -d "$KC" ] || mvn -B org.apache.maven.plugins:maven-dependency-plugin:3.8.1:unpack \
    -Dartifact=org.keycloak:keycloak-quarkus-dist:26.5.5:zip -DoutputDirectory=target
cp target/postgresql-api-user-storage-1.0.0.jar "$KC/providers/"
mkdir -p "$KC/data/import" && cp stubs/realm.json "$KC/data/import/"
CP=$(mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath -Dmdep.outputFile=/dev/stdout)
java -cp "target/test-classes:$CP" backend.BackendApiStub 18890 stubs/users.json &
STUB=$!
trap 'kill $STUB' EXIT
KC_BOOTSTRAP_ADMIN_USERNAME=admin KC_BOOTSTRAP_ADMIN_PASSWORD=admin "$KC/bin/kc.sh" start-dev --import-realm
