#!/usr/bin/env bash
# Runs the test bundle's runner application in Equinox on the bundles that package assembled.
# Needs a display (.ci/run starts Xvfb); prints the closing line "N passed, N failed".
target=$1
rm -rf "$target/workspace" "$target/configuration/org.eclipse.osgi"
exec java --add-opens java.base/java.lang=ALL-UNNAMED \
  -Dosgi.framework="file:$(ls "$target"/../../product/target/plugins/org.eclipse.osgi-[0-9]*.jar)" \
  -jar "$target"/../../product/target/plugins/org.eclipse.equinox.launcher-*.jar \
  -configuration "$target/configuration" -data "$target/workspace" -consoleLog -nosplash
