package com.lanretro.platform.hub.common;

import com.lanretro.platform.common.db.DatabaseHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds to a collected policy row the SEPM groups the policy is assigned to.
 */
public class PolicyFilter {

    private static final Logger logger = LoggerFactory.getLogger(PolicyFilter.class);

    public static final String POLICY_ID = "policy_id";
    public static final String TARGET_GROUPS = "target_groups";

    private static final String SQL_QUERY_GROUPS = "select GROUP_ID from SEM_POLICY_ASSIGNMENT with (NOLOCK) where POLICY_ID = ? order by GROUP_ID";

    public PolicyFilter() throws SQLException {
    }

    /**
     * Sets target_groups to a JSON array (as text) of the ids of the groups the row's policy_id
     * is assigned to; "[]" if none.
     */
    public void mapPolicyToTargetGroups(Map<String, Object> dataMap) {
        final JSONArray groups = new JSONArray();
        Object policyId = dataMap.get(POLICY_ID);
        if (policyId != null) {
            try {
                DatabaseHelper.executeQuery(SQL_QUERY_GROUPS, new DatabaseHelper.SQLCallback() {
                    @Override
                    public void callback(Connection conn, ResultSet rset) throws SQLException {
                        groups.put(rset.getString(1));
                    }
                }, policyId.toString());
            } catch (SQLException ex) {
                logger.error("mapPolicyToTargetGroups>> Unable to read the policy's groups: {}", ex.getMessage());
                return;
            }
        }
        dataMap.put(TARGET_GROUPS, groups.toString());
    }
}
