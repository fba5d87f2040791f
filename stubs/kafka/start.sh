#!/bin/bash
# 启动真实的 Apache Kafka broker（KRaft 单节点，localhost:9092），供试用与测试本程序
set -e
cd "$(dirname "$0")"
(exec 3<>/dev/tcp/localhost/9092) 2>/dev/null && exit 0
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="$(cat target/classpath.txt)"
dir=$(sed -n 's/^log.dirs=//p' server.properties)
rm -rf "$dir"
java -cp "$cp" kafka.tools.StorageTool format -t "$(java -cp "$cp" kafka.tools.StorageTool random-uuid)" -c server.properties
nohup java -cp "$cp" kafka.Kafka server.properties > target/kafka.log 2>&1 &
for i in $(seq 120); do
    (exec 3<>/dev/tcp/localhost/9092) 2>/dev/null && exit 0
    sleep 1
done
echo "kafka 未能启动，见 stubs/kafka/target/kafka.log" >&2
exit 1
