/*
 * End-to-end tests that run MainApplication.main against a local MariaDB test database and a Kafka
 * broker on localhost:9092. Before each test, a fresh two-row table is built. Each test passes
 * command-line options built by args, then checks the rows with row and the topic contents with
 * read or onlyMessage. Topic names get the per-run suffix RUN, and the reader uses that same
 * suffix.
 */
package com.welnonix.bdp.updatestatus;

import com.alibaba.fastjson.JSONObject;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 端到端测试：本机 MariaDB 与 stubs/kafka/start.sh 启动的 broker
 */
class MainApplicationTest {
    private static final String URL = "jdbc:mysql://127.0.0.1:3306/test";
    /**
     * After String.format(UPDATE, 13), this becomes "... status = 13, exception = ? where id =
     * %s"; the tests expect main to fill that remaining %s with task_id 1, so only row 1 changes.
     */
    private static final String UPDATE = "update update_status_test set status = %s, exception = ? where id = %%s";
    /** 每次运行用各自的 topic，broker 上已有的消息不影响结果 */
    private static final String RUN = "-" + System.currentTimeMillis();

    @BeforeEach
    void createTable() throws SQLException {
        try (Connection c = DriverManager.getConnection(URL, "root", ""); Statement s = c.createStatement()) {
            // "create or replace" rebuilds the table before every test, so each test starts from
            // rows (1, 0, null) and (2, 0, null) whatever earlier tests wrote.
            s.execute("create or replace table update_status_test(id int primary key, status int, exception varchar(200))");
            s.execute("insert into update_status_test values (1, 0, null), (2, 0, null)");
        }
    }

    @Test
    void failedTaskUpdatesRowAndSendsException() throws Exception {
        MainApplication.main(args("t13", String.format(UPDATE, 13), "13", "boom"));
        assertEquals("13 boom", row(1));
        // Row 2 must stay untouched, which shows the update was limited to the task's id.
        assertEquals("0 null", row(2));
        JSONObject msg = onlyMessage("t13");
        assertEquals("13", msg.getString("status"));
        assertEquals("1", msg.getString("task_id"));
        assertEquals("boom", msg.getString("exception"));
        assertEquals("db", msg.getString("hive_database"));
        assertEquals("/out", msg.getString("output_Path"));
    }

    @Test
    void otherStatusSendsNoExceptionAndNullBecomesEmpty() throws Exception {
        MainApplication.main(args("t12", String.format(UPDATE, 12), "12", "null"));
        // Passing the string "null" as the exception is expected to store an empty string, so the
        // row reads "12 " rather than "12 null".
        assertEquals("12 ", row(1));
        JSONObject msg = onlyMessage("t12");
        assertEquals("12", msg.getString("status"));
        // For a status other than 13, the message must carry no exception key at all.
        assertFalse(msg.containsKey("exception"));
    }

    @Test
    void failedStatementThrowsAndSendsNothing() {
        String sql = "update no_such_table set status = 13, exception = ? where id = %s";
        assertThrows(SQLException.class, () -> MainApplication.main(args("tfail", sql, "13", "boom")));
        // A failing UPDATE must stop main before anything is sent, so the topic stays empty.
        assertTrue(read("tfail").isEmpty());
    }

    @Test
    void unsentMessageThrows() {
        String[] a = args("tnull", String.format(UPDATE, 13), "13", "boom");
        // Index length - 3 holds the topic value (topic + RUN), so this swaps in the literal
        // "null" topic; the failed send is expected to surface as ExecutionException.
        a[a.length - 3] = "null";
        assertThrows(ExecutionException.class, () -> MainApplication.main(a));
    }

    private static String[] args(String topic, String sql, String status, String exception) {
        return new String[]{"-datasource_url", URL, "-datasource_user", "root", "-datasource_password", "null",
                "-sql", sql, "-task_id", "1", "-exception", exception, "-status", status,
                "-hive_database", "db", "-output_Path", "/out",
                "-update_kafka_topic", topic + RUN, "-update_bootstrap_servers", "localhost:9092"};
    }

    private static String row(int id) throws SQLException {
        try (Connection c = DriverManager.getConnection(URL, "root", "");
             PreparedStatement s = c.prepareStatement("select status, exception from update_status_test where id = ?")) {
            s.setInt(1, id);
            try (ResultSet rs = s.executeQuery()) {
                rs.next();
                // String concatenation renders a SQL NULL exception as "null", so an untouched row
                // gives "0 null".
                return rs.getInt(1) + " " + rs.getString(2);
            }
        }
    }

    private static JSONObject onlyMessage(String topic) {
        List<String> msgs = read(topic);
        // Exactly one message is required, so a duplicate send fails the test.
        assertEquals(1, msgs.size());
        return JSONObject.parseObject(msgs.get(0));
    }

    private static List<String> read(String topic) {
        Properties p = new Properties();
        p.put("bootstrap.servers", "localhost:9092");
        p.put("auto.offset.reset", "earliest");
        p.put("key.deserializer", StringDeserializer.class.getName());
        p.put("value.deserializer", StringDeserializer.class.getName());
        List<String> values = new ArrayList<>();
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(p)) {
            // Assigning partition 0 directly avoids needing a consumer group, and "earliest" reads
            // the topic from its start.
            consumer.assign(List.of(new TopicPartition(topic + RUN, 0)));
            // The loop always polls for the full 5 seconds, even after a message arrives, so a
            // late extra message is still counted.
            long end = System.currentTimeMillis() + 5000;
            while (System.currentTimeMillis() < end) {
                consumer.poll(Duration.ofMillis(500)).forEach(r -> values.add(r.value()));
            }
        }
        return values;
    }
}
