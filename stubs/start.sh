#!/usr/bin/env bash
# Starts the upgrader on this machine, in the foreground, in Tomcat 9 with the stand-ins of stubs/:
# the SAM server (SamServer.java answering from sam-data.json), the base product's database (H2 as a
# TCP server, seeded from seed.sql, reached through the stand-in drivers in Tomcat's lib), and the
# upgraded apps (tfa and smartreport: folders that Tomcat serves, where the stand-in
# webapp_deploy.sh writes the deployed version).
# Usage: stubs/start.sh [rpos7|rpos6|de|hq]     (rpos7 when none is given). Ctrl-C stops it all.
set -euo pipefail
base_product="${1:-rpos7}"
case "$base_product" in
  rpos7|rpos6|de) product_folder=WebReporter; db_mode=MSSQLServer ;;
  hq) product_folder=RenneRoHQ; db_mode=Oracle ;;
  *) echo "usage: $0 [rpos7|rpos6|de|hq]" >&2; exit 2 ;;
esac
cd "$(dirname "$0")/.."
tomcat_version=9.0.98
root="$PWD/target/deploy"
tomcat="$root/tomcat"
sam_port=$(sed -n 's#^sam_url=http://[^:/]*:\([0-9]*\).*#\1#p' src/main/resources/upgrader.properties)

echo "Building the upgrader and the stand-ins..."
mvn -B -q package -DskipTests
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/stubs.classpath
if [ ! -d "target/apache-tomcat-$tomcat_version" ]; then
  mvn -B -q dependency:unpack -Dartifact="org.apache.tomcat:tomcat:$tomcat_version:tar.gz" -DoutputDirectory=target
fi
classpath="target/test-classes:$(cat target/stubs.classpath)"

# The deployment root: Tomcat's base, and beside it the base product's dev_help/db_config.ini.
rm -rf "$root"
mkdir -p "$root/$product_folder/dev_help" "$tomcat/webapps/tfa/api" "$tomcat/webapps/smartreport"
cp -r "target/apache-tomcat-$tomcat_version/." "$tomcat"
rm -rf "$tomcat/webapps/ROOT" "$tomcat/webapps/docs" "$tomcat/webapps/examples" "$tomcat/webapps/host-manager" "$tomcat/webapps/manager"
cp target/upgrader.war "$tomcat/webapps/"
jar cf "$tomcat/lib/upgrader-stub-drivers.jar" -C target/test-classes net -C target/test-classes oracle -C target/test-classes stubs/H2RelayDriver.class
cp "$(tr ':' '\n' < target/stubs.classpath | grep '/h2-[^/]*\.jar$')" "$tomcat/lib/"
db_config="$root/$product_folder/dev_help/db_config.ini"
cp "stubs/db_config/$base_product.ini" "$db_config"
db_port=$(sed -n 's/^PortNo=//p' "$db_config")
db_name=$(sed -n 's/^\(Database_Name\|Tns_Name\)=//p' "$db_config")

pids=()
trap 'kill "${pids[@]}" 2>/dev/null || true' EXIT
java -cp "$classpath" org.h2.tools.Server -tcp -tcpPort "$db_port" -ifNotExists -baseDir "$root/db" &
pids+=($!)
for _ in $(seq 50); do
  (: > "/dev/tcp/localhost/$db_port") 2>/dev/null && break
  sleep 0.2
done
java -cp "$classpath" org.h2.tools.RunScript -url "jdbc:h2:tcp://localhost:$db_port/$db_name;MODE=$db_mode" \
  -user sa -password sa -script stubs/seed.sql
java -cp "$classpath" stubs.SamServer "$sam_port" stubs/sam-data.json stubs/webapp_deploy.sh "$root/sam-posts" &
pids+=($!)

echo "Base product $base_product: $db_config; its database jdbc:h2:tcp://localhost:$db_port/$db_name (user sa, password sa)"
export CATALINA_BASE="$tomcat" CATALINA_HOME="$tomcat"
"$tomcat/bin/catalina.sh" run
