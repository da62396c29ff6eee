#!/usr/bin/env bash
# Starts the app in Robolectric, its host here, with the book-server stand-in of stubs/ running.
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile
java -cp target/test-classes bookserver.BookServer 8765 stubs/books &
trap 'kill $!' EXIT
sleep 1
mvn -q -B surefire:test -Dtest=Start
