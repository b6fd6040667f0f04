#!/usr/bin/env bash
# Builds the plugin zip, installs it into an Elasticsearch 7.10.2 unpacked under target/ and runs
# that node in the foreground on localhost:9200. Arguments go on to Elasticsearch, e.g.
# ./start.sh -Esiren.consolidator.max_cache_size=3. Elasticsearch refuses root: run it as a user.
set -e
cd "$(dirname "$0")"
mvn -q -B package -DskipTests
es=target/elasticsearch-7.10.2
[ -d $es ] || mvn -q -B dependency:unpack -DoutputDirectory=target \
    -Dartifact=org.elasticsearch.distribution.integ-test-zip:elasticsearch:7.10.2:zip
export JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}
$es/bin/elasticsearch-plugin remove siren-consolidator >/dev/null 2>&1 || true
$es/bin/elasticsearch-plugin install --batch "file://$PWD/target/releases/siren-consolidator-1.0.0.zip"
exec $es/bin/elasticsearch -Ediscovery.type=single-node "$@"
