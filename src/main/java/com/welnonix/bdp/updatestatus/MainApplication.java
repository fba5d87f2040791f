/*
 * Command-line job that records a task's outcome in two places: it first runs one SQL update
 * against a JDBC database, then publishes a JSON status message to a Kafka topic. getArgMap turns
 * the arguments into a name-to-value map using the names in Constant.ARGUMENT_KEY, and main reads
 * every setting from that map. The message is built only after the update succeeds, because an
 * SQLException is rethrown and ends the run.
 */
package com.welnonix.bdp.updatestatus;

import com.alibaba.fastjson.JSONObject;
import com.welnonix.bdp.updatestatus.common.Constant;
import com.welnonix.bdp.updatestatus.common.DBUtil;
import com.welnonix.bdp.updatestatus.common.KafkaUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.PosixParser;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainApplication {
    private static Logger logger = LoggerFactory.getLogger(MainApplication.class);

    public static void main(String[] args) throws Exception {
        // Only a completely empty argument list is rejected here; any option left out later reads
        // as null from the map.
        if(args.length<1){
            logger.info("输入参数错误");
            System.exit(-1);
        }
        //解析参数
        Map<String, String> params = getArgMap(args, Constant.ARGUMENT_KEY);
        String url = params.get("datasource_url");
        String user = params.get("datasource_user");
        String password = params.get("datasource_password");
        String sql = params.get("sql");
        String exception = params.get("exception");
        String taskId = params.get("task_id");

        String ftpCount = params.get("ftp_count");
        String outputPath = params.get("output_Path");
        String hiveDatabase = params.get("hive_database");
        String hiveTable = params.get("hive_table");
        String hivePartitionValue = params.get("hive_partition_value");
        String hivePartitionType = params.get("hive_partition_type");
        String dcId = params.get("dc_id");
        String dcServiceType = params.get("type");
        String versionCode =  params.get("version_code");
        String status = params.get("status");
        String kafkaTopic = params.get("update_kafka_topic");
        String bootstrapServers = params.get("update_bootstrap_servers");

        //更新元数据状态
        Connection connect = null;
        PreparedStatement statement = null;
        try{
            connect = DBUtil.getConn(url, user, password);
            // The sql value is a format template: taskId is spliced into its text by
            // String.format, and exception is then bound to the statement's first '?' placeholder,
            // so the template must contain that placeholder.
            String updateSql = String.format(sql,taskId);
            logger.info("生成更新语句：{}",updateSql);
            statement = connect.prepareStatement(updateSql);
            statement.setString(1,exception);
            statement.execute();
        } catch (SQLException e) {
            e.printStackTrace();
            throw e;
        }finally {
            if(statement!=null){
                statement.close();
            }
            if(connect!=null){
                connect.close();
            }
        }

        //生成kafka消息，发送到对应topic
        Producer<String, String> producer = null;
        JSONObject jsonMsg = new JSONObject();
        // create_time is epoch milliseconds taken when the message is built, after the database
        // update.
        jsonMsg.put("create_time", System.currentTimeMillis());
        jsonMsg.put("ftp_count", ftpCount);
        jsonMsg.put("hive_database", hiveDatabase);
        jsonMsg.put("hive_table", hiveTable);
        jsonMsg.put("hive_partition_type", hivePartitionType);
        jsonMsg.put("hive_partition_value", hivePartitionValue);
        jsonMsg.put("dc_id", dcId);
        jsonMsg.put("type", dcServiceType);
        jsonMsg.put("version_code", versionCode);
        jsonMsg.put("status", status);
        jsonMsg.put("task_id",taskId);
        jsonMsg.put("output_Path", outputPath);
        jsonMsg.put("abc", "abc_test");
        // The exception text is sent only when status is exactly the string 13; for every other
        // status the key is absent from the JSON.
        if("13".equals(status)){
            jsonMsg.put("exception", exception);
        }
        try{
            producer = KafkaUtil.getProducer(bootstrapServers);
            String msg = jsonMsg.toString();
            ProducerRecord<String, String> record = new ProducerRecord<>(kafkaTopic,msg);
            // get() blocks until the send is acknowledged or fails, so delivery or its error is
            // settled before the producer is closed in finally.
            producer.send(record).get();
        }catch (Exception e){
            e.printStackTrace();
            throw e;
        }finally {
            if (producer != null) {
                producer.close();
            }
        }
    }

    /**
     * Registers one optional, value-taking option per key, parses with PosixParser and returns
     * each given option's value under its name, e.g. -task_id 42 yields task_id mapped to 42; an
     * option not in argumentKey makes parse throw.
     */
    public static Map<String, String> getArgMap(String[] args, List<String> argumentKey) throws Exception {
        Options options = new Options();
        for (String key : argumentKey) {
            Option opt = new Option(key, true, key);
            opt.setRequired(false);
            options.addOption(opt);
        }
        CommandLineParser parser = new PosixParser();
        CommandLine commandLine = parser.parse(options, args);
        Map<String, String> arguments = new HashMap<>();
        Option[] opts = commandLine.getOptions();
        if (opts != null) {
            for (Option option : opts) {
                String shortOpt = option.getOpt();
                String optionValue = commandLine.getOptionValue(shortOpt);
                // The literal string null becomes an empty string, so -exception null stores an
                // empty value rather than the word null.
                if ("null".equals(optionValue)) {
                    optionValue = "";
                }
                arguments.put(shortOpt, optionValue);
            }
        } else {
            logger.error("the opts was null");
            System.exit(-1);
        }
        return arguments;
    }
}
