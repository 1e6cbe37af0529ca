#!/bin/sh
# STAND-IN for the product installer that "sencha upgrade" downloads, unzips and runs. It is not
# the real installer: it only makes the install folder given with -dir and writes a sencha.cfg
# there naming the version (enough for "sencha switch -list" to see it). Options it takes, as the
# upgrade command passes them: [-Djava.awt.headless=true -q] -dir <folder> [-Dall=true]
VERSION="@VERSION@"
DIR=""
while [ $# -gt 0 ]; do
    case "$1" in
        -dir) DIR="$2"; shift 2 ;;
        *) shift ;;
    esac
done
if [ -z "$DIR" ]; then
    echo "installer stand-in: missing -dir" >&2
    exit 2
fi
mkdir -p "$DIR" || exit 1
cat > "$DIR/sencha.cfg" <<CFG
# Installed by the installer stand-in (stubs/upgrade)
cmd.version=$VERSION
cmd.minver=7.0.0.0
CFG
echo "installer stand-in: installed version $VERSION into $DIR"
