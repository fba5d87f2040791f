/*
 * Opens a JDBC connection through DriverManager using the URL, user name and password the caller
 * supplies.
 */
package com.welnonix.bdp.updatestatus.common;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * 获取元数据库连接
 */
public class DBUtil {
    /**
     * 按给定的url、用户名、密码打开JDBC连接
     */
    public static Connection getConn(String url, String user, String password) throws SQLException {
        return DriverManager.getConnection(url, user, password);
    }
}
