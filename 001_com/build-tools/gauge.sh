#!/usr/bin/env bash
# The all-files gauge: compiles ALL of 001_com's sources at once (the pom's excludes ignored, R$*.java left out)
# and prints the number of javac errors per file and in all. Run it after a build (README), from anywhere.
set -u
cd "$(dirname "$0")/.."
mvn -q -o dependency:build-classpath -Dmdep.outputFile=target/gauge-cp.txt > /dev/null
rm -rf target/gauge && mkdir -p target/gauge
find src/main/java target/generated-sources/r -name '*.java' ! -name 'R$*.java' > target/gauge-files.txt
javac -nowarn -proc:none -Xmaxerrs 100000 -encoding UTF-8 -d target/gauge \
  -cp "target/classes:$(cat target/gauge-cp.txt)" @target/gauge-files.txt 2> target/gauge.log
grep -oE '^[^ :]+\.java:[0-9]+: error' target/gauge.log | cut -d: -f1 | sort | uniq -c | sort -rn
echo "errors in all: $(grep -cE '^[^ :]+\.java:[0-9]+: error' target/gauge.log)"
