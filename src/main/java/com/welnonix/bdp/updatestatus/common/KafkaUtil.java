/*
 * Builds a Kafka producer with string keys and values, taking the broker list from the caller and
 * acks plus serializer class names from the kafka resource bundle on the classpath.
 */
package com.welnonix.bdp.updatestatus.common;

import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;

/**
 * 生成生产者发送kafka消息
 */
public class KafkaUtil {
    /**
     * Overwritten on every getProducer call; the caller that receives the producer closes it.
     */
    public static Producer<String,String> producer;

    public static Producer<String,String> getProducer(String bootstrapServers) {
        // getBundle throws MissingResourceException when no kafka bundle is found, before any
        // producer is built.
        ResourceBundle bundle = ResourceBundle.getBundle("kafka");
        Properties properties = new Properties();
        try {
            properties.put("bootstrap.servers", bootstrapServers);
            properties.put("acks", bundle.getString("acks"));
            properties.put("key.serializer", bundle.getString("key.serializer"));
            properties.put("value.serializer", bundle.getString("value.serializer"));
            producer = new KafkaProducer<>(properties);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        return producer;
    }
}
