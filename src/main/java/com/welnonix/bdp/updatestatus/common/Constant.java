/*
 * Holds the fixed option names the command line accepts; getArgMap turns each into an option, and
 * main reads values back by the same exact, case-sensitive names, such as output_Path.
 */
package com.welnonix.bdp.updatestatus.common;

import java.util.ArrayList;
import java.util.List;

/**
 * 公共常量
 */
public class Constant {
    /**
     * 命令行参数名
     */
    public static final List<String> ARGUMENT_KEY = new ArrayList<String>() {{
        add("datasource_url");
        add("datasource_user");
        add("datasource_password");
        add("sql");
        add("task_id");
        add("exception");
        add("ftp_count");
        add("hive_database");
        add("hive_table");
        add("hive_partition_value");
        add("hive_partition_type");
        add("dc_id");
        add("type");
        add("version_code");
        add("status");
        add("update_kafka_topic");
        add("update_bootstrap_servers");
        add("output_Path");
    }};
}
