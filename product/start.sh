#!/usr/bin/env bash
# Starts the program on the bundles that `mvn -B verify` (or `mvn -B package`) assembled.
# Usage: product/start.sh [workspace folder]   (default: ~/hospice/workspace)
# -clean: the bundles of a new build are read again. Its parent folder gets the configuration area, the user guide
# and, in a server install, the MySQL server (mysql/).
here=$(cd "$(dirname "$0")" && pwd)
ws=${1:-$HOME/hospice/workspace}
mkdir -p "$ws"
# The user guide lies in the install folder: the workspace's parent, where the Home screen's card opens it
[ -e "$(dirname "$ws")/UserGuide.html" ] || cp "$here/UserGuide.html" "$(dirname "$ws")/"
exec java --add-opens java.base/java.lang=ALL-UNNAMED \
  -Dosgi.framework="file:$(ls "$here"/target/plugins/org.eclipse.osgi-[0-9]*.jar)" \
  -Dosgi.sharedConfiguration.area="$here/target/configuration" \
  -jar "$here"/target/plugins/org.eclipse.equinox.launcher-*.jar \
  -configuration "$(dirname "$ws")/configuration" -data "$ws" -consoleLog -nosplash -clean
