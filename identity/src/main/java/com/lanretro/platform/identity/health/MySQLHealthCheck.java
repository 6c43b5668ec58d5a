/*
 * Reports the database as unhealthy when no connection can be obtained from the DataSource behind
 * MySQLService's JdbcTemplate, or when the obtained connection is read-only. The
 * RateLimitedHealthCheck parent receives its settings through the constructor. A missing service
 * counts as healthy.
 */
package com.lanretro.platform.identity.health;

import com.lanretro.platform.r3.commons.core.metrics.health.RateLimitedHealthCheck;
import com.lanretro.platform.identity.domain.service.MySQLService;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a mechanism to check the health of the connection to the underlying
 * MySQL database.
 */
public class MySQLHealthCheck extends RateLimitedHealthCheck {
    private static final Logger LOGGER = LoggerFactory.getLogger(MySQLHealthCheck.class);
    private static final double RATE_LIMIT = 5;
    private MySQLService mySQLService;
    
    public MySQLHealthCheck(final MySQLService dbservice) {
        super("Database", true, .2);
        mySQLService = dbservice;
    }

    @Override
    protected boolean checkHealth() {
        // With no service wired in, the check reports healthy instead of failing.
        if (mySQLService == null) {
            return true;
        }
        final DataSource datasource = mySQLService.getJdbcTemplate().getDataSource();
        Connection dbconn = null;
        try {
            // Obtaining a connection is the probe itself; no query is run.
            dbconn = datasource.getConnection();
            if (dbconn.isReadOnly()) {
                LOGGER.info("MySQL DB Connection is ReadOnly so making DB health as down");
                return false;
            }
        } catch (SQLException e) {
            LOGGER.info("MySQL DB Connection is down");
            return false;
        } finally {
            // The connection is closed on every path, including the early returns. Errors from
            // close are ignored, so they cannot change the result.
            try {
                if (dbconn != null) dbconn.close();
            } catch (SQLException e) {}
        }
        // Reached only when a writable connection was obtained.
        return true;
    }
}
