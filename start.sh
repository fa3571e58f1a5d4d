#!/usr/bin/env bash
# Builds the game, starts the licence and ranking server stand-ins on 127.0.0.1 and runs the MIDlet in
# MicroEmulator (240x320). Extra arguments go to the emulator (for example --rms memory).
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
java -cp target/classes LicenceServer 8701 & licence=$!
java -cp target/classes RankingServer 8702 & ranking=$!
trap 'kill $licence $ranking 2>/dev/null' EXIT
java -cp target/lib/microemulator.jar:target/lib/microemu-device-large.jar:target/pacman.jar org.microemu.app.Main \
    --device org/microemu/device/large/device.xml "$@" Pacman --propertiesjad Pacman.jad
