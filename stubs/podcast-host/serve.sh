#!/usr/bin/env bash
# Stand-in for the podcast's web host, which can't be had here: serves files/ (small audio files
# made for this project, and the feeds) over HTTP on 127.0.0.1, through Python's http.server.
# Usage: stubs/podcast-host/serve.sh [PORT]   (default 8765)
cd "$(dirname "$0")/files" && exec python3 -m http.server --bind 127.0.0.1 "${1:-8765}"
