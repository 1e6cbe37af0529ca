#!/bin/sh
# Builds the STAND-IN download site for "sencha upgrade" in stubs/upgrade/site: version.properties
# (version.full) and, under <version>/no-jre/ and <version>/jre/, the installer archives named as
# the upgrade command asks for them on Linux, each holding the installer stand-in.
#   sh stubs/upgrade/make-site.sh [version]        (default 7.0.0.1)
# Serve it with:  ./sencha web -port 1850 start -mappings stubs/upgrade/site
# and run:        ./sencha upgrade -check -repository http://127.0.0.1:1850/
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
VER=${1:-7.0.0.1}
SITE="$HERE/site"
rm -rf "$SITE"
mkdir -p "$SITE"
echo "version.full=$VER" > "$SITE/version.properties"
TMP=$(mktemp -d)
for ARCH in amd64 i386; do
    NAME="SenchaCmd-$VER-linux-$ARCH.sh"
    sed "s/@VERSION@/$VER/" "$HERE/installer/install.sh" > "$TMP/$NAME"
    chmod 755 "$TMP/$NAME"
    for KIND in no-jre jre; do
        mkdir -p "$SITE/$VER/$KIND"
        (cd "$TMP" && jar cfM "$SITE/$VER/$KIND/$NAME.zip" "$NAME")
    done
done
rm -rf "$TMP"
echo "Upgrade site for $VER in $SITE"
