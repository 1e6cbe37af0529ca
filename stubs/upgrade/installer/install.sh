#!/bin/sh
# STAND-IN for the product installer that "sencha upgrade" downloads, unzips and runs. It is not
# the real installer and carries no program: it makes the install folder given with -dir by
# copying the running install (the folder beside -dir that holds the program's classes, as the
# upgrade command puts the new version beside the running one) and writes its sencha.cfg with
# this version. Options it takes, as the upgrade command passes them:
# [-Djava.awt.headless=true -q] -dir <folder> [-Dall=true]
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
FROM=""
for D in "$(dirname "$DIR")"/*/; do
    D=${D%/}
    if [ "$D" != "$DIR" ] && [ -f "$D/com/sencha/command/Sencha.class" ]; then
        FROM="$D"
        break
    fi
done
if [ -z "$FROM" ]; then
    echo "installer stand-in: no install beside $DIR to copy the program from" >&2
    exit 1
fi
mkdir -p "$DIR" && cp -R "$FROM/." "$DIR/" || exit 1
sed "s/^cmd\.version=.*/cmd.version=$VERSION/" "$FROM/sencha.cfg" > "$DIR/sencha.cfg" || exit 1
echo "installer stand-in: installed version $VERSION into $DIR (program copied from $FROM)"
