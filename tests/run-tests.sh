#!/usr/bin/env bash
# Runs the test bundle's runner application in Equinox on the bundles that package assembled.
# Needs a display (.ci/run starts Xvfb); prints the closing line "N passed, N failed".
target=$1
rm -rf "$target/workspace" "$target/configuration/org.eclipse.osgi"
# The tests run as a client install whose settings point at the MariaDB server on this machine that
# .ci/run prepares (HOSPICE_TEST_DB_PORT names another one); the schema is created anew by the start.
port=${HOSPICE_TEST_DB_PORT:-3306}
settings=$target/workspace/.metadata/.plugins/org.eclipse.core.runtime/.settings
mkdir -p "$settings"
sed 's/client="false"/client="true"/' "$target"/../../app/src/main/resources/product.xml > "$target/workspace/product.xml"
printf 'DATABASE_HOST=127.0.0.1\nDATABASE_PORT=%s\nDATABASE_USER=hospice\nDATABASE_PASSWORD=hospice\n' "$port" > "$settings/org.ifmc.qms.prefs"
mariadb -h 127.0.0.1 -P $port -u hospice -phospice -e 'DROP DATABASE IF EXISTS hart_app'
exec timeout 900 java --add-opens java.base/java.lang=ALL-UNNAMED \
  -Dosgi.framework="file:$(ls "$target"/../../product/target/plugins/org.eclipse.osgi-[0-9]*.jar)" \
  -jar "$target"/../../product/target/plugins/org.eclipse.equinox.launcher-*.jar \
  -configuration "$target/configuration" -data "$target/workspace" -consoleLog -nosplash
