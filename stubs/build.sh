#!/usr/bin/env bash
# Builds the stand-ins for tests (stand-in game, client root, sample disc, atlas) under target/stubs.
# Needs target/classes (mvn -B compile), a JDK, npm (first run only) and genisoimage or xorriso.
# Idempotent: each output is rebuilt only when one of its inputs is newer.
set -euo pipefail
cd "$(dirname "$0")/.."

OUT=target/stubs
VT323_PKG=@expo-google-fonts/vt323@0.4.1
DOT_PKG=@expo-google-fonts/dotgothic16@0.4.1

log() { echo "stubs: $*"; }
die() { echo "stubs: $*" >&2; exit 1; }
# stale OUTPUT INPUT... : true when OUTPUT is missing or any INPUT (file or folder tree) is newer
stale() {
  local out=$1; shift
  [ -e "$out" ] || return 0
  [ -n "$(find "$@" -newer "$out" -print -quit 2>/dev/null)" ]
}

[ -f target/classes/dw3/DiscIndex.class ] || die "target/classes is missing; run 'mvn -B compile' first"
command -v javac >/dev/null && command -v jar >/dev/null || die "a JDK (javac, jar) is needed"

mkdir -p "$OUT"

# 1. stand-in classes
if stale "$OUT/classes.stamp" stubs/src target/classes; then
  log "compiling stand-ins"
  rm -rf "$OUT/classes"
  mkdir -p "$OUT/classes"
  javac -encoding UTF-8 -cp target/classes -d "$OUT/classes" stubs/src/standin/*.java
  touch "$OUT/classes.stamp"
fi

# 2. standin.jar = stand-in classes + product classes
if stale "$OUT/standin.jar" "$OUT/classes.stamp" target/classes; then
  log "packing standin.jar"
  rm -f "$OUT/standin.jar"
  jar --create --file "$OUT/standin.jar" -C "$OUT/classes" . -C target/classes .
fi

# 3. the client root: the stand-in game
CLIENT=$OUT/client
mkdir -p "$CLIENT/app"
if stale "$CLIENT/DW3 Online.exe" "$OUT/standin.jar" stubs/stages; then
  log "packing DW3 Online.exe"
  rm -rf "$OUT/game-resources"
  mkdir -p "$OUT/game-resources/stages"
  cp stubs/stages/wstag*.txt "$OUT/game-resources/stages/"
  rm -f "$CLIENT/DW3 Online.exe"
  jar --create --file "$CLIENT/DW3 Online.exe" --main-class standin.Game \
    -C "$OUT/classes" . -C target/classes . -C "$OUT/game-resources" stages
fi

# 4. fonts from npm (fetched once)
NPM=$OUT/npm
find_font() { find "$NPM" -type f -name "$1" 2>/dev/null | head -n 1; }
if [ -z "$(find_font 'VT323*.ttf')" ] || [ -z "$(find_font 'DotGothic16*.ttf')" ]; then
  command -v npm >/dev/null || die "npm is needed to fetch the fonts"
  log "fetching fonts with npm pack"
  rm -rf "$NPM"
  mkdir -p "$NPM"
  (cd "$NPM" && npm pack --silent "$VT323_PKG" "$DOT_PKG" >/dev/null)
  for tgz in "$NPM"/*.tgz; do
    dir=${tgz%.tgz}
    mkdir -p "$dir"
    tar -xzf "$tgz" -C "$dir"
  done
fi
VT323=$(find_font 'VT323*.ttf')
DOT=$(find_font 'DotGothic16*.ttf')
[ -n "$VT323" ] && [ -n "$DOT" ] || die "font files not found in $NPM"

# 5. app/client.jar
if stale "$CLIENT/app/client.jar" stubs/client "$VT323" "$DOT"; then
  log "packing app/client.jar"
  STAGE=$OUT/client-jar
  rm -rf "$STAGE"
  mkdir -p "$STAGE/fonts" "$STAGE/quests" "$STAGE/lang/digimon"
  cp "$VT323" "$STAGE/fonts/VT323-Regular.ttf"
  cp "$DOT" "$STAGE/fonts/DotGothic16-Regular.ttf"
  cp "$VT323" "$STAGE/fonts/DigimonBasic.ttf"
  cp stubs/client/quests/places.json "$STAGE/quests/places.json"
  cp stubs/client/lang/digimon/zh.json "$STAGE/lang/digimon/zh.json"
  rm -f "$CLIENT/app/client.jar"
  jar --create --no-manifest --file "$CLIENT/app/client.jar" -C "$STAGE" .
fi

# 6. sample disc: ISO, BIN/CUE, and another disc for the refusal test
DISC=$OUT/disc
mkdir -p "$DISC"
make_iso() { # make_iso VOLUME OUTPUT ROOT
  if command -v genisoimage >/dev/null; then
    genisoimage -quiet -iso-level 1 -V "$1" -o "$2" "$3"
  elif command -v xorriso >/dev/null; then
    xorriso -as mkisofs -quiet -iso-level 1 -V "$1" -o "$2" "$3" 2>/dev/null
  else
    die "genisoimage or xorriso is needed (Debian: apt-get install genisoimage)"
  fi
}
if stale "$DISC/DW3-SAMPLE.cue" stubs/stages "$OUT/classes.stamp" || stale "$DISC/OTHER.iso" stubs/stages; then
  log "making the sample disc"
  ROOT=$OUT/disc-root
  rm -rf "$ROOT"
  mkdir -p "$ROOT"
  printf 'Stand-in boot file of the sample disc (not a real game executable)\n' > "$ROOT/SLUS_014.36"
  for f in stubs/stages/wstag*.txt; do
    name=$(basename "$f" .txt)
    cp "$f" "$ROOT/${name^^}.PRO"
  done
  rm -f "$DISC"/*
  make_iso DMW3_SAMPLE "$DISC/DW3-SAMPLE.iso" "$ROOT"
  make_iso OTHERDISC "$DISC/OTHER.iso" "$ROOT"
  java -cp "$OUT/classes" standin.RawDisc "$DISC/DW3-SAMPLE.iso" "$DISC/DW3-SAMPLE.bin" >/dev/null
  printf 'FILE "DW3-SAMPLE.bin" BINARY\n  TRACK 01 MODE2/2352\n    INDEX 01 00:00:00\n' > "$DISC/DW3-SAMPLE.cue"
fi

# 7. the atlas, made from the sample ISO by the stand-in atlas builder
if stale "$OUT/atlas/index.properties" "$DISC/DW3-SAMPLE.iso" "$OUT/standin.jar"; then
  log "building the atlas"
  rm -rf "$OUT/atlas"
  bash stubs/atlas-builder "$DISC/DW3-SAMPLE.iso" "$OUT/atlas"
fi
log "up to date in $OUT"
