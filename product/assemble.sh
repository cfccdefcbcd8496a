#!/usr/bin/env bash
# Turns target/jars (every jar the program needs) into target/plugins, wrapping with bnd the jars that are
# not OSGi bundles, and writes target/configuration/config.ini that lists them for Equinox.
# Usage: assemble.sh <target dir> [application id] [extra jar or plugins folder ...]
# A plugins folder (that another assembly made) is listed as it is.
set -euo pipefail
target=$1; app=${2:-com.eldano.app.application}; shift $(( $# > 1 ? 2 : 1 )) || true
jars=$target/jars; plugins=$target/plugins; conf=$target/configuration
extra_jars=(); listed=("$plugins")
for x in "$@"; do if [ -d "$x" ]; then listed+=("$(cd "$x" && pwd)"); else extra_jars+=("$x"); fi; done
rm -rf "$plugins" "$conf"; mkdir -p "$plugins" "$conf" "$target/bnd"
bnd=$(dirname "$0")/target/tools/biz.aQute.bnd.jar
[ -f "$bnd" ] || bnd=$target/tools/biz.aQute.bnd.jar

osgi_version() { # 1.17 -> 1.17.0, 4.3.11.Final -> 4.3.11.Final
  local v=$1 nums q
  nums=$(echo "$v" | grep -oE '^[0-9]+(\.[0-9]+){0,2}')
  q=${v#"$nums"}; q=${q#[.-]}
  while [ "$(echo "$nums" | tr -cd . | wc -c)" -lt 2 ]; do nums=$nums.0; done
  nums=$(echo "$nums" | sed -E 's/(^|\.)0+([0-9])/\1\2/g')
  [ -n "$q" ] && echo "$nums.$(echo "$q" | tr -c 'A-Za-z0-9_\n-' _)" || echo "$nums"
}

shopt -s nullglob
for jar in "$jars"/*.jar "${extra_jars[@]}"; do
  name=$(basename "$jar" .jar)
  # commons-jxpath is a bundle whose servlet imports are not optional: it is wrapped anew
  if [[ $name != commons-jxpath-* ]] && unzip -p "$jar" META-INF/MANIFEST.MF 2>/dev/null | grep -c '^Bundle-SymbolicName' > /dev/null; then
    cp "$jar" "$plugins/"
    # Libraries that load classes by name from bundles they do not import: Hibernate the mapped classes, their
    # X.hbm.xml files, the types and the JDBC driver (from com.eldano.hospice.dao, its buddy); the JAXB API its
    # runtime (that Hibernate binds the hbm.xml files with)
    case $name in
      hibernate-core-*|jakarta.xml.bind-api-*) header='Eclipse-BuddyPolicy: registered';;
      jaxb-runtime-*) header='Eclipse-RegisterBuddy: jakarta.xml.bind-api';;
      *) header='';;
    esac
    if [ -n "$header" ]; then
      printf '%s\n' "$header" > "$target/bnd/$name.mf"
      jar ufm "$plugins/$name.jar" "$target/bnd/$name.mf"
    fi
    continue
  fi
  artifact=$(echo "$name" | sed -E 's/-[0-9][^-]*(-[A-Za-z0-9.]+)?$//')
  version=$(osgi_version "${name#"$artifact"-}")
  case $artifact in
    batik-*) bsn=org.apache.batik.$(echo "${artifact#batik-}" | tr - .);;
    commons-jxpath) bsn=org.apache.commons.jxpath;;
    *) bsn=$artifact;;
  esac
  # the MySQL server files are read as resources of the MXJ bundle
  host=""; [ "$artifact" = mysql-connector-mxj-db-files ] && host="Fragment-Host: mysql-connector-mxj"
  cat > "$target/bnd/$bsn.bnd" <<BND
$host
Bundle-SymbolicName: $bsn
Bundle-Version: $version
Export-Package: *;version=$version;-split-package:=merge-first
Import-Package: *;resolution:=optional
DynamicImport-Package: *
-fixupmessages: "Classes found in the wrong directory";is:=warning, "The default package";is:=warning
BND
  java -jar "$bnd" wrap -p "$target/bnd/$bsn.bnd" -o "$plugins/$bsn-$version.jar" "$jar" > /dev/null
done

# the install's features (the launcher's install folder is the parent of plugins/)
cp -r "$(dirname "$0")/features" "$target/"

{ printf 'osgi.bundles='; first=1
  for j in $(for d in "${listed[@]}"; do echo "$d"/*.jar; done); do n=$(basename "$j")
    case $n in
      org.eclipse.osgi-[0-9]*|org.eclipse.equinox.launcher-*) continue;;
      org.eclipse.equinox.common-*|org.apache.felix.scr-*|org.eclipse.equinox.event-*) sl='@2:start';;
      org.eclipse.core.runtime-*|org.eclipse.equinox.app-*) sl='@start';;
      *) sl='';;
    esac
    [ $first = 1 ] || printf ','
    first=0
    printf 'reference\\:file\\:%s%s' "$(cd "$(dirname "$j")" && pwd)/$n" "$sl"
  done
  printf '\nosgi.bundles.defaultStartLevel=4\neclipse.application=%s\neclipse.consoleLog=true\n' "$app"
  # the JDK's javax.transaction.xa, with the version Hibernate and the JTA bundle ask for: one source for every bundle
  printf 'org.osgi.framework.system.packages.extra=javax.transaction.xa;version="1.1.0"\n'
} > "$conf/config.ini"
echo "assembled $(ls "$plugins" | wc -l) bundles in $plugins"
