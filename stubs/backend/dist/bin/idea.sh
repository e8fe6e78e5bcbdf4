#!/bin/sh
# Stand-in for an IDE distribution's launcher: runs the stand-in backend with java (from
# FLEET_BACKEND_JDK when set), taking the JVM options from the file that FLEET_BACKEND_VM_OPTIONS
# names, else from the one beside it.
bin=$(cd "$(dirname "$0")" && pwd)
options=${FLEET_BACKEND_VM_OPTIONS:-$bin/idea64.vmoptions}
exec "${FLEET_BACKEND_JDK:+$FLEET_BACKEND_JDK/bin/}java" $(cat "$options") "$bin/../../Main.java" "$@"
