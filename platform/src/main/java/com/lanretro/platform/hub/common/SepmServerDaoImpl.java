/*
 * Reads two SEPM server settings from the SEPM database through DatabaseHelper callbacks.
 * getSepmProxy maps every proxy row into a SepmProxy, decrypting its password, and returns the
 * first one or null, logging and swallowing failures. getSemClientGroupTree appends the group rows
 * into one XML string, escaping attribute values through xml, and logs failures before rethrowing
 * them.
 */
package com.lanretro.platform.hub.common;

import com.lanretro.platform.common.db.DatabaseHelper;
import com.lanretro.platform.hub.util.StringUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads SEPM server settings from the SEPM database: the proxy and the client group tree.
 */
public class SepmServerDaoImpl {

    private static final Logger logger = LoggerFactory.getLogger(SepmServerDaoImpl.class);

    private static final String SQL_QUERY_PROXY = "select HOST, PORT, USERNAME, ENCRYPTED_PASSWORD, AUTH_SCHEMA from SEPM_PROXY with (NOLOCK)";
    private static final String SQL_QUERY_GROUP_TREE = "select GROUP_ID, NAME, TYPE, PARENT_ID from SEM_CLIENT_GROUP with (NOLOCK) order by GROUP_ID";

    /**
     * The proxy SEPM is configured with, or null if none (or it cannot be read).
     */
    public SepmProxy getSepmProxy() {
        final List<SepmProxy> proxies = new ArrayList<>();
        try {
            DatabaseHelper.executeQuery(SQL_QUERY_PROXY, new DatabaseHelper.SQLCallback() {
                @Override
                public void callback(Connection conn, ResultSet rset) throws SQLException {
                    SepmProxy proxy = new SepmProxy();
                    proxy.setHost(rset.getString(1));
                    // getInt returns 0 for a NULL port.
                    proxy.setPort(rset.getInt(2));
                    proxy.setUsername(StringUtils.defaultString(rset.getString(3)));
                    String encryptedPassword = rset.getString(4);
                    String password = "";
                    // A decrypt failure is logged and leaves the password as "", but the proxy is
                    // still returned.
                    if (StringUtils.isNotEmpty(encryptedPassword)) {
                        try {
                            password = StringUtil.decryptPassword(encryptedPassword);
                        } catch (java.security.GeneralSecurityException ex) {
                            logger.error("getSepmProxy>> Unable to decrypt the proxy password: {}", ex.getMessage());
                        }
                    }
                    proxy.setPassword(password);
                    String auth = rset.getString(5);
                    // For example, " basic " becomes BASIC. A value that names no constant, such
                    // as DIGEST, makes valueOf throw IllegalArgumentException; it propagates out
                    // of executeQuery and is caught below, so no proxy is returned at all.
                    proxy.setAuth(StringUtils.isBlank(auth) ? SepmProxy.AuthSchema.NONE : SepmProxy.AuthSchema.valueOf(auth.trim().toUpperCase()));
                    proxies.add(proxy);
                }
            });
        } catch (SQLException | IllegalArgumentException ex) {
            logger.error("getSepmProxy>> Unable to read the SEPM proxy: {}", ex.getMessage());
            return null;
        }
        // A first row with a blank host counts as no proxy; later rows are never consulted.
        if (proxies.isEmpty() || StringUtils.isBlank(proxies.get(0).getHost())) {
            return null;
        }
        return proxies.get(0);
    }

    /**
     * SEPM's client group tree as XML: one {@code <Group Id Name Type ParentId/>} element per
     * group, Type being e.g. "NORMAL", "ADTREE" or "ADNODE". Never null; a failed read throws.
     */
    public String getSemClientGroupTree() throws SQLException {
        // An empty table still yields the wrapper, <ClientGroupTree></ClientGroupTree>.
        final StringBuilder tree = new StringBuilder("<ClientGroupTree>");
        try {
            DatabaseHelper.executeQuery(SQL_QUERY_GROUP_TREE, new DatabaseHelper.SQLCallback() {
                @Override
                public void callback(Connection conn, ResultSet rset) throws SQLException {
                    tree.append("<Group Id=\"").append(xml(rset.getString(1)))
                        .append("\" Name=\"").append(xml(rset.getString(2)))
                        .append("\" Type=\"").append(xml(rset.getString(3)))
                        .append("\" ParentId=\"").append(xml(rset.getString(4))).append("\"/>");
                }
            });
        } catch (SQLException ex) {
            logger.error("getSemClientGroupTree>> Unable to read the client group tree: {}", ex.getMessage());
            // Rethrown after logging, so callers never receive a partial tree.
            throw ex;
        }
        return tree.append("</ClientGroupTree>").toString();
    }

    private static String xml(String value) {
        // & is replaced first so that the & of entities added afterwards is not escaped again:
        // A&"B" becomes A&amp;&quot;B&quot;. The > character is left as is, and null becomes "".
        return value == null ? "" : value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }
}
