#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources): android-res.sh BASEDIR BUILDDIR
# 1. installs Debian's aapt + android-framework-res if missing; 2. unzips the AARs copied to
# BUILDDIR/aar/{main,test}, their classes.jar (+libs/*.jar) -> BUILDDIR/classes resp. test-classes;
# 3. one aapt over app res + every AAR's res -> R.java (app + each library package), resources.ap_
# 4. (for the stand-in server, tests and the Start harness) BUILDDIR/hosts: localhost and every host
# named in an http(s):// literal under src/main/java -> 127.0.0.1; BUILDDIR/standin.jks (its key,
# SAN = those hosts) + standin-trust.jks (the test JVM's trust store); src/main/db/*.sql ->
# BUILDDIR/assets-gen/*.db (sqlite3), a second asset dir of the resource apk
set -euo pipefail
base=$(cd "$1" && pwd); out=$2; ip=${3:-127.0.0.1}
fw=/usr/share/android-framework-res/framework-res.apk

need=()
command -v aapt >/dev/null 2>&1 || need+=(aapt)
[ -f "$fw" ] || need+=(android-framework-res)
command -v sqlite3 >/dev/null 2>&1 || need+=(sqlite3)
if [ ${#need[@]} -gt 0 ]; then
  echo "android-res: installing Debian packages ${need[*]}" >&2
  sudo=; [ "$(id -u)" = 0 ] || sudo=sudo
  export DEBIAN_FRONTEND=noninteractive
  $sudo apt-get install -y -q "${need[@]}" >&2 \
    || { $sudo apt-get update -q >&2 && $sudo apt-get install -y -q "${need[@]}" >&2; }
fi

unz() { # unzip $1 into $2 (unzip if present, else the JDK's jar)
  mkdir -p "$2"
  if command -v unzip >/dev/null 2>&1; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
  rm -f "$2/META-INF/MANIFEST.MF"
}
unpack() { # $1 = dir of *.aar, $2 = class dir
  local a d j
  for a in "$1"/*.aar; do
    [ -f "$a" ] || continue
    d=${a%.aar}
    if [ ! -f "$d/.unpacked" ] || [ "$a" -nt "$d/.unpacked" ]; then
      rm -rf "$d"; unz "$a" "$d"; touch "$d/.unpacked"
    fi
    if [ ! -f "$2/.aar-${d##*/}" ] || [ "$a" -nt "$2/.aar-${d##*/}" ]; then
      for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && unz "$j" "$2"; done
      touch "$2/.aar-${d##*/}"
    fi
  done
}
unpack "$out/aar/main" "$out/classes"
unpack "$out/aar/test" "$out/test-classes"

res=(-S "$base/src/main/res")   # first -S wins on a clash: app first, then libraries
pkgs=()
for d in "$out"/aar/main/*/; do
  d=${d%/}
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)")
  fi
done
# hosts file: localhost + every host of an http(s):// literal in the app's code (IP literals skipped)
mkdir -p "$out"
hosts=$(grep -rhoE 'https?://[A-Za-z0-9.-]+' "$base/src/main/java" | sed -E 's#^https?://##' \
  | tr 'A-Z' 'a-z' | grep -vE '^[0-9.]+$' | grep -vx localhost | sort -u || true)
{ echo "$ip localhost"; for h in $hosts; do echo "$ip $h"; done; } > "$out/hosts.new"
if cmp -s "$out/hosts.new" "$out/hosts"; then rm -f "$out/hosts.new"; else mv "$out/hosts.new" "$out/hosts"; fi

# the stand-in server's key (self-signed, SAN = those hosts + 127.0.0.1) and the tests' trust store;
# made again only when missing or when the host list changed
san="dns:localhost,ip:127.0.0.1"; for h in $hosts; do san="$san,dns:$h"; done
if [ ! -f "$out/standin.jks" ] || [ ! -f "$out/standin-trust.jks" ] \
   || [ "$(cat "$out/standin.san" 2>/dev/null)" != "$san" ]; then
  rm -f "$out/standin.jks" "$out/standin-trust.jks" "$out/standin.cer"
  keytool -genkeypair -noprompt -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=stand-in server" -ext "SAN=$san" -storetype JKS \
    -keystore "$out/standin.jks" -storepass standin -keypass standin >/dev/null 2>&1
  keytool -exportcert -rfc -alias standin -keystore "$out/standin.jks" -storepass standin \
    -file "$out/standin.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -alias standin -file "$out/standin.cer" -storetype JKS \
    -keystore "$out/standin-trust.jks" -storepass standin >/dev/null 2>&1
  echo "$san" > "$out/standin.san"
  echo "android-res: stand-in key $out/standin.jks, trust store $out/standin-trust.jks" >&2
fi

# the app's SQLite assets, from the SQL text in src/main/db (rebuilt when the SQL is newer)
mkdir -p "$out/assets-gen"
for sql in "$base"/src/main/db/*.sql; do
  [ -f "$sql" ] || continue
  db="$out/assets-gen/$(basename "${sql%.sql}").db"
  if [ ! -f "$db" ] || [ "$sql" -nt "$db" ]; then
    rm -f "$db.tmp"; sqlite3 -bail "$db.tmp" < "$sql"; mv "$db.tmp" "$db"
  fi
done

assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
assets+=(-A "$out/assets-gen")
extra=(); [ ${#pkgs[@]} -gt 0 ] && extra=(--extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)")

rm -rf "$out/generated-sources/r"; mkdir -p "$out/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$fw" \
  "${res[@]}" "${assets[@]}" "${extra[@]}" -J "$out/generated-sources/r" -F "$out/resources.ap_"
echo "android-res: R for ${#pkgs[@]} library package(s) + app; resource apk $out/resources.ap_"
