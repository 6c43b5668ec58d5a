package com.lanretro.platform.hub.common;

import com.lanretro.platform.common.db.DatabaseHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads from the SEPM database whether a CASMA server is configured and enabled.
 */
public class CasMaServerDaoImpl {

    private static final String SQL_QUERY_CASMA = "select ENABLED from CASMA_SERVER with (NOLOCK)";

    /**
     * The CASMA server settings; not enabled if none is configured.
     */
    public static CasMaServerTo getCasMaServer() throws SQLException {
        final CasMaServerTo casma = new CasMaServerTo();
        DatabaseHelper.executeQuery(SQL_QUERY_CASMA, new DatabaseHelper.SQLCallback() {
            @Override
            public void callback(Connection conn, ResultSet rset) throws SQLException {
                casma.setEnable(casma.isEnable() || rset.getBoolean(1));
            }
        });
        return casma;
    }
}
