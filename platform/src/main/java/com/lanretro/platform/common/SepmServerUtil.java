/*
 * Static helpers that read SEPM server data through a new SepmServerDaoImpl on each call. They
 * return either proxy credentials or whether the client group tree holds directory groups.
 */
package com.lanretro.platform.common;

import com.lanretro.platform.hub.common.SepmProxy;
import com.lanretro.platform.hub.common.SepmServerDaoImpl;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.sql.SQLException;

public class SepmServerUtil {

    private static final String GROUP_TYPE_ADTREE = "Type=\"ADTREE\"";
    private static final String GROUP_TYPE_ADNODE = "Type=\"ADNODE\"";

    private static final Logger logger =
      LoggerFactory.getLogger(SepmServerUtil.class);

    /**
     * Falls back to empty strings, never null, for the user, the password or both when there is no
     * proxy or a field is empty.
     */
    public static Pair<String, String> getProxyAuthInfoFromSepm() {
        String proxyUser = StringUtils.EMPTY;
        String proxyPassword = StringUtils.EMPTY;

        final SepmServerDaoImpl srvDao = new SepmServerDaoImpl();
        final SepmProxy proxy = srvDao.getSepmProxy ();
        if (proxy != null) {
          final String username = proxy.getUsername ();
          final String password = proxy.getPassword ();
          if (!StringUtils.isEmpty(username)) {
            proxyUser = username;
          }
          if (!StringUtils.isEmpty(password)) {
            proxyPassword = password;
          }
        }
        return new ImmutablePair<String, String>(proxyUser, proxyPassword);
    }

    public static boolean isSepmContainAdGroup() throws SQLException {
        final String clientGroupTree = new SepmServerDaoImpl().getSemClientGroupTree();
      logger.debug("isSepmContainAdGroup>> clientGroupTree: " + clientGroupTree);
      // Plain substring search of the tree text for either group type marker. A null tree throws a
      // NullPointerException here.
      return ((clientGroupTree.indexOf(GROUP_TYPE_ADTREE) >= 0) || (clientGroupTree.indexOf(GROUP_TYPE_ADNODE) >= 0));
    }
}
