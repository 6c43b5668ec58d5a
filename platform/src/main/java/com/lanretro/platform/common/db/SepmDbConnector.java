package com.lanretro.platform.common.db;

import com.lanretro.platform.hub.util.SepmProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the JDBC settings of the SEPM database (read from sensor.xml by the callers) and opens
 * connections with them. initialize may be called any number of times; the last call wins.
 */
public class SepmDbConnector {

    private static final Logger logger = LoggerFactory.getLogger(SepmDbConnector.class);

    private static final String EMBEDDED_DB_URL_PREFIX = "jdbc:sqlanywhere:";

    private static volatile String jdbcUrl;
    private static volatile String username;
    private static volatile String password;

    /**
     * Keeps the connection settings and loads the JDBC driver that serves the URL.
     *
     * @throws ClassNotFoundException if the driver for the URL is not on the class path
     */
    public static void initialize(String url, String user, String pwd) throws ClassNotFoundException {
        if (StringUtils.startsWith(url, "jdbc:h2:")) {
            Class.forName("org.h2.Driver");
        } else if (StringUtils.startsWith(url, "jdbc:sqlserver:")) {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
        } else if (StringUtils.startsWith(url, EMBEDDED_DB_URL_PREFIX)) {
            Class.forName("sap.jdbc4.sqlanywhere.IDriver");
        }
        jdbcUrl = url;
        username = user;
        password = pwd;
        logger.debug("initialize>> SEPM database url: {}", url);
    }

    /**
     * Opens a new connection with the settings of the last initialize call; the caller closes it.
     */
    public static Connection getNewConnection() throws SQLException {
        if (jdbcUrl == null) {
            throw new SQLException("SEPM database connection is not initialized.");
        }
        return DriverManager.getConnection(jdbcUrl, username, password);
    }

    /**
     * Whether SEPM runs on SQL Server rather than its embedded database. Once initialized this
     * follows the JDBC URL; before that (install time) SEPM's conf.properties tells: only the
     * embedded database has a database client folder (scm.db.client.bin).
     */
    public static boolean isSepmInstalledWithSqlDb() {
        String url = jdbcUrl;
        if (url != null) {
            return !url.startsWith(EMBEDDED_DB_URL_PREFIX);
        }
        try {
            return StringUtils.isBlank(SepmProperties.getDbClientBin());
        } catch (RuntimeException ex) {
            logger.warn("isSepmInstalledWithSqlDb>> Unable to read SEPM properties: {}", ex.getMessage());
            return true;
        }
    }
}
