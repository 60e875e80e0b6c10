#!/usr/bin/env bash
# display.sh CMD...: runs CMD on a virtual display (xvfb-run) with the openbox window manager
# started first, as Chromium's window maximize needs one. Chromium refuses to start as root, so as
# root CMD runs inside a user namespace as uid 1000; the files it writes stay root's, and Java keeps
# root's home (and so Maven's ~/.m2).
inner=(xvfb-run -a sh -c 'openbox >/dev/null 2>&1 & sleep 1; exec "$@"' sh "$@")
if [ "$(id -u)" = 0 ]; then
	export JAVA_TOOL_OPTIONS="-Duser.home=$HOME $JAVA_TOOL_OPTIONS"
	exec unshare --user --map-user=1000 --map-group=1000 "${inner[@]}"
fi
exec "${inner[@]}"
