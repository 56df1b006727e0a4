#!/bin/bash
# Runs Debian's prosody as the app's chat server (XMPP host chat.example) with every file under DIR.
#   prosody.sh start DIR PORT            config, self-signed cert, DIR/truststore.jks (password changeit), then prosody -D
#   prosody.sh stop DIR
#   prosody.sh register DIR USER PASSWORD   account USER@chat.example (after start)
set -e
cmd=$1 dir=$2
[ -n "$dir" ] || { echo "usage: $0 start DIR PORT | stop DIR | register DIR USER PASSWORD" >&2; exit 2; }
mkdir -p "$dir" && dir=$(cd "$dir" && pwd)
cfg=$dir/prosody.cfg.lua
case $cmd in
start)
  port=$3
  "$0" stop "$dir"
  mkdir -p "$dir/data"
  sed -e "s|@DIR@|$dir|g" -e "s|@PORT@|$port|g" "$(dirname "$0")/prosody.cfg.lua.in" > "$cfg"
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=chat.example \
    -addext subjectAltName=DNS:chat.example -keyout "$dir/chat.example.key" -out "$dir/chat.example.crt" 2>/dev/null
  rm -f "$dir/truststore.jks"
  keytool -importcert -noprompt -alias chat.example -file "$dir/chat.example.crt" \
    -keystore "$dir/truststore.jks" -storetype JKS -storepass changeit >/dev/null 2>&1
  rm -f "$dir/prosody.log"
  prosody --config "$cfg" -D
  grep -q "Activated service 'c2s' on \[127.0.0.1\]:$port" "$dir/prosody.log" ||
    { echo "prosody did not listen on 127.0.0.1:$port, see $dir/prosody.log" >&2; "$0" stop "$dir"; exit 1; } ;;
stop)
  [ -f "$dir/prosody.pid" ] || exit 0
  pid=$(cat "$dir/prosody.pid")
  kill "$pid" 2>/dev/null || true
  while kill -0 "$pid" 2>/dev/null; do sleep 0.1; done
  rm -f "$dir/prosody.pid" ;;
register)
  prosodyctl --config "$cfg" register "$3" chat.example "$4" ;;
*) echo "unknown command $cmd" >&2; exit 2 ;;
esac
