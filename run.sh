#!/usr/bin/env bash
# Builds TallaVex and starts it in MicroEmulator. The phone's file system (JSR-75) is ./phone:
# each folder in it is a root, and ./phone/c/ is made as root "c/".
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B -DskipTests package
mvn -q -B dependency:build-classpath -DincludeArtifactIds=microemulator,microemu-jsr-75 -Dmdep.outputFile=target/emu.cp
mkdir -p phone/c target/emu/.microemulator
# MicroEmulator reads the file system root (fsRoot) only from its config2.xml, kept under user.home.
cat > target/emu/.microemulator/config2.xml <<XML
<config><extensions><extension><className>org.microemu.cldc.file.FileSystem</className>
<properties><property name="fsRoot" value="$PWD/phone"/></properties></extension></extensions></config>
XML
cmd=(java -Duser.home="$PWD/target/emu" -cp "target/classes:$(cat target/emu.cp)"
  org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem tallavex.TallaVex)
if [ -z "${DISPLAY:-}" ]; then exec xvfb-run -a "${cmd[@]}"; else exec "${cmd[@]}"; fi
