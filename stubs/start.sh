#!/usr/bin/env bash
# The app's servers on this machine, for its tests and for running it in Robolectric:
#   - prosody (Debian's XMPP server) for im.example on 127.0.0.1:5222, config stubs/prosody.cfg.lua
#   - the backend stand-in stubs/backend/Backend.java on 127.0.0.1:80 and :443
# and what they need: the packages (also aapt and android-framework-res for the build), one
# self-signed certificate for all the servers' names, the trust store stubs/truststore.p12
# (password changeit) that surefire's argLine gives the JVM, and an /etc/hosts line.
#
#   bash stubs/start.sh start     start what isn't running (a fresh start empties prosody's data;
#                                 the backend keeps its state in memory only)
#   bash stubs/start.sh stop      stop what this script started, by the pids it recorded
#   bash stubs/start.sh restart   stop, then start from a clean state
#
# Needs root. SMS_DAILY_LIMIT in the environment sets the backend's daily SMS limit (default 5).
# Generated files (certificate, keystores, pid files, logs) are in stubs/run/ and stubs/truststore.p12.
set -euo pipefail

HERE=$(cd "$(dirname "$0")" && pwd)
RUN=$HERE/run
TRUSTSTORE=$HERE/truststore.p12
STOREPASS=changeit
CRT=$RUN/server.crt
KEY=$RUN/server.key
KEYSTORE=$RUN/backend.p12
NAMES="im.example xmpp.im.example conference.im.example messenger-backend.example server.example anon.example chat-server.example chat-service.example messenger-api.example"
HOSTS_MARK="# renrenex stubs"
HOSTS_LINE="127.0.0.1 $NAMES $HOSTS_MARK"
PROSODY_CONF=/etc/prosody/im.example/prosody.cfg.lua
PROSODY_DATA=/var/lib/prosody

running() {   # running NAME PATTERN: the pid in run/NAME.pid is alive and its command line matches
  local pid; pid=$(cat "$RUN/$1.pid" 2>/dev/null) || return 1
  [ -n "$pid" ] && tr '\0' ' ' 2>/dev/null < "/proc/$pid/cmdline" | grep -q -- "$2"
}

install_pkgs() {
  local missing=()
  command -v prosody >/dev/null || missing+=(prosody)
  command -v openssl >/dev/null || missing+=(openssl)
  command -v aapt >/dev/null || missing+=(aapt)
  dpkg -s android-framework-res >/dev/null 2>&1 || missing+=(android-framework-res)
  command -v javac >/dev/null || missing+=(openjdk-17-jdk-headless)
  [ ${#missing[@]} -eq 0 ] && return
  # Keep the prosody package from starting Debian's own instance (it would take port 5222).
  local added_policy=
  if [ ! -e /usr/sbin/policy-rc.d ]; then
    printf '#!/bin/sh\nexit 101\n' > /usr/sbin/policy-rc.d; chmod +x /usr/sbin/policy-rc.d; added_policy=1
  fi
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends "${missing[@]}" >/dev/null
  [ -n "$added_policy" ] && rm -f /usr/sbin/policy-rc.d
  return 0
}

make_certs() {
  mkdir -p "$RUN"
  if [ ! -s "$CRT" ] || [ ! -s "$KEY" ]; then
    local san; san=$(printf 'DNS:%s,' $NAMES); san=${san%,}
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -sha256 -subj "/CN=im.example" \
      -addext "subjectAltName=$san" -keyout "$KEY" -out "$CRT" 2>/dev/null
    rm -f "$TRUSTSTORE" "$KEYSTORE"
  fi
  if [ ! -s "$TRUSTSTORE" ]; then
    keytool -importcert -noprompt -alias renrenex-stubs -file "$CRT" \
      -keystore "$TRUSTSTORE" -storetype PKCS12 -storepass "$STOREPASS" >/dev/null 2>&1 \
      || { echo "keytool could not make $TRUSTSTORE" >&2; exit 1; }
  fi
  if [ ! -s "$KEYSTORE" ]; then
    openssl pkcs12 -export -in "$CRT" -inkey "$KEY" -name backend -out "$KEYSTORE" -passout "pass:$STOREPASS"
  fi
  # prosody reads its copy as user prosody
  mkdir -p /etc/prosody/certs
  install -m 644 -o root -g prosody "$CRT" /etc/prosody/certs/im.example.crt
  install -m 640 -o root -g prosody "$KEY" /etc/prosody/certs/im.example.key
}

add_hosts() {   # one marked line, appended in place (/etc/hosts may be a bind mount: no sed -i / mv)
  grep -qxF "$HOSTS_LINE" /etc/hosts && return
  if grep -qF "$HOSTS_MARK" /etc/hosts; then   # an older line of ours: rewrite the file's content in place
    local kept; kept=$(grep -vF "$HOSTS_MARK" /etc/hosts || true)
    printf '%s\n' "$kept" > /etc/hosts
  fi
  [ -z "$(tail -c1 /etc/hosts)" ] || echo >> /etc/hosts
  echo "$HOSTS_LINE" >> /etc/hosts
}

start_prosody() {
  if running prosody prosody; then echo "prosody already running (pid $(cat "$RUN/prosody.pid"))"; return; fi
  mkdir -p "$(dirname "$PROSODY_CONF")" "$PROSODY_DATA"
  install -m 644 "$HERE/prosody.cfg.lua" "$HERE/mod_lastactivity_any.lua" "$(dirname "$PROSODY_CONF")"
  rm -rf "$PROSODY_DATA/im%2eexample" "$PROSODY_DATA/conference%2eim%2eexample"   # fresh accounts and rooms
  chown prosody:prosody "$PROSODY_DATA"
  # foreground, as user prosody (it refuses root); nohup and setpriv exec, so $! is prosody's pid
  nohup setpriv --reuid=prosody --regid=prosody --init-groups -- \
    prosody --config "$PROSODY_CONF" -F >> "$RUN/prosody.log" 2>&1 < /dev/null &
  echo $! > "$RUN/prosody.pid"
}

start_backend() {
  if running backend Backend.java; then echo "backend already running (pid $(cat "$RUN/backend.pid"))"; return; fi
  nohup java "$HERE/backend/Backend.java" --keystore "$KEYSTORE" --storepass "$STOREPASS" \
    >> "$RUN/backend.log" 2>&1 < /dev/null &
  echo $! > "$RUN/backend.pid"
}

wait_port() {   # wait_port PORT NAME
  for _ in $(seq 1 150); do
    if (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; then return; fi
    kill -0 "$(cat "$RUN/$2.pid")" 2>/dev/null || break   # alive; its command line may not be exec'ed yet
    sleep 0.2
  done
  echo "$2 did not start on port $1; see $RUN/$2.log" >&2; tail -20 "$RUN/$2.log" >&2; exit 1
}

start() {
  install_pkgs; make_certs; add_hosts
  start_prosody; start_backend
  wait_port 5222 prosody
  wait_port 80 backend
  wait_port 443 backend
  echo "servers up: prosody pid $(cat "$RUN/prosody.pid") (5222), backend pid $(cat "$RUN/backend.pid") (80, 443); logs in $RUN"
}

stop_one() {   # stop_one NAME PATTERN
  if running "$1" "$2"; then
    local pid; pid=$(cat "$RUN/$1.pid"); kill "$pid"
    for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    echo "$1 stopped"
  fi
  rm -f "$RUN/$1.pid"
}

stop() { stop_one backend Backend.java; stop_one prosody prosody; }

case "${1:-}" in
  start) start ;;
  stop) stop ;;
  restart) stop; start ;;
  *) echo "usage: bash $0 start|stop|restart" >&2; exit 2 ;;
esac
