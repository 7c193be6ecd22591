#!/usr/bin/env bash
# Stand-in for the station: lays out <dir> with keys made now and serves <dir>/www on 127.0.0.1:<port>.
#   <dir>/www/wb/module/  baja-4.0.jar; demo.jar (signed, java permissions and a group);
#                         groups.jar (unsigned, a group only); rogue.jar (java permissions, signed by an untrusted key)
#   <dir>/www/launcher.jnlp with the signed launcher jars, passing the [module-jar...] arguments
#   <dir>/user/security/station.km  the trusted certificate: pass -Dniagara.user.home=<dir>/user
# Usage: station.sh <dir> <port> [module-jar...]
set -e
mkdir -p "$1"; dir=$(cd "$1" && pwd); port=$2; shift 2
install=$(cd "$(dirname "$0")/../target/launcher" && pwd)
rm -rf "$dir/www" "$dir/user" "$dir/tmp" "$dir/keys.p12"; mkdir -p "$dir/www/wb/module" "$dir/user/security" "$dir/tmp"
for alias in station rogue; do
  keytool -genkeypair -keystore "$dir/keys.p12" -storepass station -alias $alias -dname CN=$alias -keyalg RSA -validity 30 2>/dev/null
done
keytool -exportcert -rfc -keystore "$dir/keys.p12" -storepass station -alias station -file "$dir/user/security/station.km" >/dev/null

module() { # name signer permissions
  mkdir -p "$dir/tmp/$1/META-INF"
  echo "<module name=\"$1\"><permissions>$3</permissions></module>" > "$dir/tmp/$1/META-INF/module.xml"
  jar cf "$dir/www/wb/module/$1.jar" -C "$dir/tmp/$1" .
  [ -z "$2" ] || jarsigner -keystore "$dir/keys.p12" -storepass station "$dir/www/wb/module/$1.jar" $2 >/dev/null
}
java='<workbench><permission class="java.util.PropertyPermission" name="user.home" actions="read"/></workbench>'
group='<group type="FILE_READ"><permission class="java.io.FilePermission" name="/tmp/-" actions="read"/></group>'
module baja-4.0 "" ""
module demo station "$java$group"
module groups "" "$group"
module rogue rogue "$java"

for jar in webLauncher.exe ext/nre.jar; do
  jarsigner -keystore "$dir/keys.p12" -storepass station -signedjar "$dir/www/$(basename ${jar%.*}).jar" "$install/$jar" station >/dev/null
done
cat > "$dir/www/launcher.jnlp" <<JNLP
<?xml version="1.0" encoding="UTF-8"?>
<jnlp spec="1.0+" codebase="http://127.0.0.1:$port/" href="launcher.jnlp">
  <information><title>Web launcher</title><vendor>Station stand-in</vendor></information>
  <security><all-permissions/></security>
  <resources><j2se version="1.8+"/><jar href="webLauncher.jar" main="true"/><jar href="nre.jar"/></resources>
  <application-desc main-class="WebLauncher">$(printf '<argument>%s</argument>' "$@")</application-desc>
</jnlp>
JNLP
exec python3 -u -m http.server "$port" --bind 127.0.0.1 --directory "$dir/www"
