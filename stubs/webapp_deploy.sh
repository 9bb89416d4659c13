#!/bin/bash
# Stand-in for an upgraded app's webapp_deploy.sh, packed into the artifact by stubs/SamServer.java.
# The upgrader runs it in the folder the artifact was unpacked in (dev_help/<product>) as
#   webapp_deploy.sh <product> tomcat_running
# deploy.env beside it, written from stubs/sam-data.json, gives VERSION, EXIT_CODE and DEPLOY_SECONDS.
# It "deploys" by writing VERSION where Tomcat serves the app's version (webapps/tfa/api/version,
# webapps/smartreport/version); an empty VERSION leaves the app answering no version.
. ./deploy.env
echo "stand-in deploy of $1 to version '$VERSION'"
sleep "$DEPLOY_SECONDS"
if [ "$EXIT_CODE" != 0 ]; then
  echo "stand-in deploy of $1 failed: sam-data.json asks for exit code $EXIT_CODE" >&2
  exit "$EXIT_CODE"
fi
# The deployment root holds Tomcat's base as tomcat/, beside WebReporter/ or RenneRoHQ/.
webapps="${CATALINA_BASE:-../../../tomcat}/webapps"
case "$1" in
  tfa) version_file="$webapps/tfa/api/version" ;;
  smartreport) version_file="$webapps/smartreport/version" ;;
  *) echo "no stand-in app for $1" >&2; exit 1 ;;
esac
mkdir -p "$(dirname "$version_file")"
rm -f "$version_file"
if [ -n "$VERSION" ]; then
  printf '%s' "$VERSION" > "$version_file"
fi
