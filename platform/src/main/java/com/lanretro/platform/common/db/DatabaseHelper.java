package com.lanretro.platform.common.db;

import com.lanretro.platform.hub.util.SepmProperties;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Runs SQL against the SEPM database through SepmDbConnector, one connection per call. Values are
 * bound as parameters.
 */
public class DatabaseHelper {

    /**
     * Called once for each row of a query's result.
     */
    public interface SQLCallback {
        void callback(Connection conn, ResultSet rset) throws SQLException;
    }

    private static final String SQL_LOCAL_SITE_ID = "select SITE_ID from SEM_SERVER with (NOLOCK) where SERVER_ID = ?";

    /**
     * Runs the query and calls the callback for each row.
     */
    public static void executeQuery(String sql, SQLCallback callback, Object... params) throws SQLException {
        try (Connection conn = SepmDbConnector.getNewConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            bind(stmt, params);
            try (ResultSet rset = stmt.executeQuery()) {
                while (rset.next()) {
                    callback.callback(conn, rset);
                }
            }
        }
    }

    /**
     * Runs the insert, update or delete and returns the number of rows it changed.
     */
    public static int executeUpdate(String sql, Object... params) throws SQLException {
        try (Connection conn = SepmDbConnector.getNewConnection();
             PreparedStatement stmt = conn.prepareStatement(sql)) {
            bind(stmt, params);
            return stmt.executeUpdate();
        }
    }

    /**
     * The site id of this SEPM server (scm.server.id), or null if the server is not known.
     */
    public static String getLocalSiteId() throws SQLException {
        final StringBuilder siteId = new StringBuilder();
        executeQuery(SQL_LOCAL_SITE_ID, new SQLCallback() {
            @Override
            public void callback(Connection conn, ResultSet rset) throws SQLException {
                siteId.setLength(0);
                siteId.append(rset.getString(1));
            }
        }, SepmProperties.getServerId());
        return siteId.length() == 0 ? null : siteId.toString();
    }

    private static void bind(PreparedStatement stmt, Object... params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object param = params[i];
            if (param instanceof InputStream) {
                stmt.setBinaryStream(i + 1, (InputStream) param);
            } else if (param instanceof byte[]) {
                stmt.setBytes(i + 1, (byte[]) param);
            } else {
                stmt.setObject(i + 1, param);
            }
        }
    }
}
