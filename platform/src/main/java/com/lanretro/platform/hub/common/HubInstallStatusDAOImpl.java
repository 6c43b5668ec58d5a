/*
 * Reads and writes hub install status rows in the AGENTSTATUS table, each row found by agent type,
 * agent name and this server's id from SepmProperties. Reads go through
 * DatabaseHelper.executeQuery with callbacks that copy columns into fields or transfer objects,
 * and writes go through executeUpdate. Static fields hold each agent's row index, version and last
 * run data for all instances, so the private getters check their field first and query only when
 * it is null. The status-code setter for the bridge and uploader rewrites the last run data and
 * passes it to the data setter. The data setter updates the row when an index is found, inserts
 * one otherwise, then clears the last run data field.
 */
package com.lanretro.platform.hub.common;

import com.lanretro.platform.common.db.DatabaseHelper;
import com.lanretro.platform.hub.util.GUIDGenerator;
import com.lanretro.platform.hub.util.SepmProperties;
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
 * Used to access the install status info stored in the AGENTSTATUS table
 */
public class HubInstallStatusDAOImpl extends HubStatusDAOImpl {
    /**
     * Agent type of the INSTALL agent's row; this class only updates that row and never inserts
     * it.
     */
    private static final String AGENT_TYPE_INSTALL = "SEPM-dHub";
    /**
     * Bridge and uploader agent types are always paired with the INSTALL_BRIDGE or
     * INSTALL_UPLOADER agent name, both in the lookups and in the inserts, so a row is found again
     * only with the same pair.
     */
    private static final String SEPM_HUB_BRIDGE_INSTALL_STATUS = "SEPM-dHub-BridgeInstallStatus";
    private static final String SEPM_HUB_UPLOADER_INSTALL_STATUS = "SEPM-dHub-UploaderInstallStatus";
    /**
     * The NOLOCK table hint lets the read skip shared locks, so it can see rows that another
     * transaction has not committed yet. Parameters bind in order: agent type, agent name, server
     * id.
     */
    protected static final String SQL_QUERY_INSTALL_STATUS = "select IDX, AGENTTYPE, AGENTNAME, VERSION_BUILD, MACHINE_NAME, " +
            "LASTRUN_DATA from AGENTSTATUS with (NOLOCK) where  AGENTTYPE=? and AGENTNAME=? and MACHINE_NAME=? ";
    /**
     * Same filter as above, but it returns only the row index that the update statements use as
     * their key.
     */
    private final static String SQL_QUERY_IDX = "select IDX from AGENTSTATUS with (NOLOCK) where  AGENTTYPE=? and " +
            "AGENTNAME=? and MACHINE_NAME=? ";

    private static final Logger logger = LoggerFactory.getLogger(HubInstallStatusDAOImpl.class);

    // Cache AgentStatus IDX for platform. Only one record per install platform.
    private static String installAgentIdx = null;
    /**
     * Bridge and uploader index fields are set by getStatusIdx after a successful lookup or by the
     * insert branch of the data setter. No code here sets them back to null.
     */
    private static String installBridgeAgentIdx = null;
    private static String installCollectorAgentIdx = null;

    // Cache the hub version.
    private static String installBridgeVersion = null;
    /**
     * Version fields are filled only by getHubVersion and are read by the two insert statements.
     */
    private static String installCollectorVersion = null;

    // Cache last run data.
    private static String installBridgeLastRunData = null;
    /**
     * Last run data fields are filled by getLastRunData and set back to null after each call of
     * the data setter, so the next read goes to the database.
     */
    private static String installCollectorLastRunData = null;

    // Set when the last database lookup of a status index in getStatusIdx failed.
    private boolean statusIdxLookupFailed = false;

    /**
     * Get the hub install statuses from database
     *
     * @return
     */
    public List<HubInstallStatusTO> getHubInstallStatuses() {
        // Bridge rows are added before uploader rows. A failed query is only logged and the list
        // keeps what the other query added, so an empty list can mean no rows or failed queries.
        List<HubInstallStatusTO> hubInstallStatuses = new ArrayList<>();
        loadHubInstallStatuses(hubInstallStatuses, SEPM_HUB_BRIDGE_INSTALL_STATUS,
                AgentName.INSTALL_BRIDGE.name());
        loadHubInstallStatuses(hubInstallStatuses, SEPM_HUB_UPLOADER_INSTALL_STATUS, 
                AgentName.INSTALL_UPLOADER.name());
        return hubInstallStatuses;
    }

    /**
     * Load hub info from database and add them to the list
     *
     * @param hubInstallStatuses
     * @param agentType          The agent type. For example, SEPM-dHub-UploaderInstallStatus or
     *                           SEPM-dHub-BridgeInstallStatus
     * @param agentName          The agent name. For example, INSTALL_UPLOADER or INSTALL_BRIDGE
     */
    private void loadHubInstallStatuses(List<HubInstallStatusTO> hubInstallStatuses, final String agentType,
                                        final String agentName) {
        try {
            // For each row the helper passes to the callback, one transfer object is built from
            // the six selected columns in SELECT order, with MACHINE_NAME stored as the server id.
            DatabaseHelper.executeQuery(SQL_QUERY_INSTALL_STATUS, new DatabaseHelper.SQLCallback() {
                @Override
                public void callback(Connection conn, ResultSet rset) throws SQLException {
                    HubInstallStatusTO hubInstallStatus = new HubInstallStatusTO();
                    hubInstallStatus.setId(rset.getString(1));
                    hubInstallStatus.setAgentType(rset.getString(2));
                    hubInstallStatus.setAgentName(rset.getString(3));
                    hubInstallStatus.setBuildVersion(rset.getString(4));
                    hubInstallStatus.setServerId(rset.getString(5));
                    hubInstallStatus.setLastRunData(rset.getString(6));
                    hubInstallStatuses.add(hubInstallStatus);
                }
            }, new Object[]{agentType, agentName, SepmProperties.getServerId()});
        } catch (SQLException ex) {
            // The exception is logged and swallowed, so callers never see a SQLException from this
            // method.
            logger.error("loadHubInstallStatuses>> Error while executing SQL query. Exception: \n {}",
                    StringUtil.getFullStackTrace(ex));
        }
    }

    /**
     * Set hub install status info to database
     *
     * @param lastRunTime
     * @param lastStatusCode
     * @param agentName
     */
    public synchronized void setHubInstallStatusInfo(long lastRunTime, int lastStatusCode, String agentName) {
        logger.warn("setHubInstallStatusInfo>> Setting hub install status to:  lastStatusCode: {} for agentName: {}",
                lastStatusCode, agentName);

        // Only the INSTALLED code leads to a write; any other code is logged as invalid and
        // nothing is stored.
        if (lastStatusCode == InstallStatusCode.INSTALLED.getValue()) {
            AgentName agent = null;
            try {
                // valueOf throws for a name that is not an AgentName constant, and also for null,
                // which ends the call here before any database access.
                agent = AgentName.valueOf(agentName);
            } catch (Exception ex) {
                logger.error("setHubInstallStatusInfo>> Invalid agentName: {}", agentName);
                return;
            }

            // Get the lastRunData
            String lastRunData = getLastRunData(agent);
            // The value may come from the static field rather than the database, and it is null or
            // empty when no row or no data exists, which selects the default branch below.
            logger.warn("setHubInstallStatusInfo>> From DB, lastRunData: {}", lastRunData);

            // If lastRunData is not valid, set default values
            if (StringUtils.isBlank(lastRunData)) {
                logger.warn("setHubInstallStatusInfo>> Last run data is invalid (null or empty). Setting to success.");

                // Build default data
                StringBuilder buffer = new StringBuilder();
                // Example: if INSTALLED.getValue() returned 1, the built string would be
                // WPRRSTART:winPolicyStatus=1;productTypeName=SEP_BRIDGE:WPRREND. productTypeName
                // is SEP_BRIDGE whichever agent was passed.
                buffer.append("WPRRSTART:");
                buffer.append("winPolicyStatus=" + InstallStatusCode.INSTALLED.getValue());
                buffer.append(";productTypeName=SEP_BRIDGE");
                buffer.append(":WPRREND");
                lastRunData = buffer.toString();
            } else {
                logger.warn("setHubInstallStatusInfo>> Last run data is valid. Setting to success.");

                // Valid data. Needs to be updated
                String newStatus = "winPolicyStatus=" +InstallStatusCode.INSTALLED.getValue();

                // Replace status 2 with installed.
                String oldStatus = "winPolicyStatus=2";
                logger.debug("setHubInstallStatusInfo>> lastRunData old value: {}", lastRunData);
                // Trace: WPRRSTART:winPolicyStatus=2;productTypeName=SEP_BRIDGE:WPRREND becomes
                // the same string with the INSTALLED value after the equals sign. String.replace
                // swaps every literal occurrence.
                lastRunData = lastRunData.replace(oldStatus, newStatus);
                logger.debug("setHubInstallStatusInfo>> new data initial: {}", lastRunData);

                // Replace status 0 with installed.
                oldStatus = "winPolicyStatus=0";
                // A second pass covers status 0; data holding neither status text is written back
                // exactly as it was read.
                lastRunData = lastRunData.replace(oldStatus, newStatus);
                logger.debug("setHubInstallStatusInfo>> lastRunData new value: {}", lastRunData);
            }

            // Set the install status data
            setHubInstallStatusInfo(lastRunTime, lastRunData, agentName);
        } else {
            logger.error("setHubInstallStatusInfo>> Invalid lastStatusCode: {}", lastStatusCode);
        }

        logger.warn("setHubInstallStatusInfo>> Setting hub install status to:  lastStatusCode: {} for agentName: " +
                "{} done!", lastStatusCode, agentName);
    }

    /**
     * Set hub install status info to database
     *
     * @param lastRunTime
     * @param lastRunData
     * @param agentName
     */
    public synchronized void setHubInstallStatusInfo(long lastRunTime, String lastRunData, String agentName) {
        logger.warn("setHubInstallStatusInfo>> Setting hub install data to: {} for agentName: {}", lastRunData,
                agentName);

        AgentName agent = null;
        try {
            agent = AgentName.valueOf(agentName);
        } catch (Exception ex) {
            logger.error("setHubInstallStatusInfo>> Invalid agentName: {}", agentName);
            return;
        }

        // Check if agent name is a valid agent name
        boolean bridgeService = (agent == AgentName.INSTALL_BRIDGE);
        boolean collectorService = (agent == AgentName.INSTALL_UPLOADER);

        // INSTALL and any other constant pass valueOf but are rejected here, since this method can
        // only insert rows for the bridge and the uploader.
        if (!bridgeService && !collectorService) {
            logger.error("setHubInstallStatusInfo>> Invalid agentName: {}", agentName);
            return;
        }

        try {
            // getStatusIdx returns the stored index when the field is set; otherwise it queries
            // the database and sets statusIdxLookupFailed when the query throws.
            String idx = getStatusIdx(agent);
            logger.info("setHubInstallStatusInfo>> idx: {}", idx);
            // An empty index alone leads to an insert. Together with the failure flag it means the
            // lookup threw, and an insert then could add a second row for an agent whose row
            // already exists, so the call stops here.
            if (StringUtils.isEmpty(idx) && statusIdxLookupFailed) {
                logger.error("setHubInstallStatusInfo>> Status index lookup failed, status not updated for agentName: {}", agentName);
                return;
            }

            // If statusId is empty, it means there is none. Add a new record.
            if (StringUtils.isEmpty(idx)) {
                // Populate the hub version
                getHubVersion(agent);

                // Generate a id for this record
                idx = GUIDGenerator.generateGUIDAsString();

                // The return value of getHubVersion is not used; the call fills
                // installBridgeVersion or installCollectorVersion, which the inserts below read.
                // When no version is found, the field stays null and VERSION_BUILD is inserted as
                // null.
                switch (agent) {
                    case INSTALL_BRIDGE:
                        // The generated GUID becomes IDX and is stored only after executeUpdate
                        // returns, so later calls for this agent take the update branch with no
                        // lookup. If the insert throws, the catch below runs and the field stays
                        // unset.
                        DatabaseHelper.executeUpdate("insert into AGENTSTATUS (IDX, AGENTTYPE, AGENTNAME, " +
                                "LASTRUNGMT, LASTRUN_DATA, VERSION_BUILD, MACHINE_NAME) values (?, ?, ?, ?, ?, ?, ?)",
                                new Object[]{idx, SEPM_HUB_BRIDGE_INSTALL_STATUS, agentName, lastRunTime, lastRunData,
                                        installBridgeVersion, SepmProperties.getServerId()});

                        // Set the cache idx
                        installBridgeAgentIdx = idx;
                        logger.info("setHubInstallStatusInfo>> New bridge install status record is added. " +
                                "idx: {}", idx);
                        break;
                    case INSTALL_UPLOADER:
                        DatabaseHelper.executeUpdate("insert into AGENTSTATUS (IDX, AGENTTYPE, AGENTNAME, " +
                                "LASTRUNGMT, LASTRUN_DATA, VERSION_BUILD, MACHINE_NAME) values (?, ?, ?, ?, ?, ?, ?)",
                                new Object[]{idx, SEPM_HUB_UPLOADER_INSTALL_STATUS, agentName, lastRunTime, lastRunData,
                                        installCollectorVersion, SepmProperties.getServerId()});

                        // Set the cache idx
                        installCollectorAgentIdx = idx;
                        logger.info("setHubInstallStatusInfo>> New uploader install status record is added. " +
                                "idx: {}", idx);
                        break;
                }
            } else {
                logger.info("setHubInstallStatusInfo>> Updating install status with lastRunData: {}", lastRunData);
                // The update rewrites time, data and machine name but leaves AGENTTYPE, AGENTNAME
                // and VERSION_BUILD as stored. CONVERT(CHAR(32), ?) casts the bound index to a
                // fixed 32-character string before it is compared with IDX.
                DatabaseHelper.executeUpdate("update AGENTSTATUS set LASTRUNGMT=?, LASTRUN_DATA=?, MACHINE_NAME=? " +
                                "where IDX = CONVERT(CHAR(32),?) ",
                        new Object[]{lastRunTime, lastRunData, SepmProperties.getServerId(), idx});

                logger.info("setHubInstallStatusInfo>> Updated install status data. Updated idx: {}", idx);
            }
        } catch (SQLException ex) {
            // The error is logged and swallowed; the last run data field is still cleared below.
            logger.error("setHubInstallStatusInfo>> Error while executing SQL statement. Exception: \n {}",
                    StringUtil.getFullStackTrace(ex));
        }

        // The stored last run data may have changed; read it from the database next time.
        if (bridgeService) {
            // Runs whether the write succeeded, failed or found nothing to write after the lookup,
            // so the next getLastRunData call always reads from the database.
            installBridgeLastRunData = null;
        } else {
            installCollectorLastRunData = null;
        }

        logger.warn("setHubInstallStatusInfo>> Setting hub install data to: {} for agentName: {} done!", lastRunData,
                agentName);
    }

    /**
     * Set the install status information of the INSTALL agent to database
     *
     * @param statusCode
     */
    public synchronized void setHubInstallStatusInfo(InstallStatusCode statusCode) {
        // Example: a status code whose getValue() is 3 gives StatusCode=3;. Unlike the other
        // setters, this one leaves LASTRUNGMT unchanged.
        String lastRunData = String.format("StatusCode=%d;", statusCode.getValue());
        logger.warn("setHubInstallStatusInfo>> Setting hub install data to: {} for agentName: {}", lastRunData,
                AgentName.INSTALL);

        try {
            String idx = null;

            // Check if cloud hub service only id already exist in AGENTSTATUS table.
            idx = getStatusIdx(AgentName.INSTALL);

            // This method never inserts: the INSTALL row must already exist, and a failed lookup
            // ends the call the same way as a missing row.
            if (StringUtils.isEmpty(idx)) {
                logger.error("setHubInstallStatus>> Cannot find {} record", AgentName.INSTALL);
                return;
            } else {
                logger.info("setHubInstallStatus>> Updating SEPM-dHub agentName");
                DatabaseHelper.executeUpdate("update AGENTSTATUS set LASTRUN_DATA=?, MACHINE_NAME=? where IDX = CONVERT(CHAR(32),?) ",
                        new Object[]{lastRunData, SepmProperties.getServerId(), idx});

                logger.info("setHubUninstallStatus>> Updated SEPM-dHub agentName. Updated idx: {}", idx);
            }
        } catch (SQLException ex) {
            logger.error("setHubInstallStatus>> Error while executing SQL statement. Exception: \n {}",
                    StringUtil.getFullStackTrace(ex));
        }

        logger.warn("setHubInstallStatusInfo>> Setting hub install data to: {} for agentName: {} done!",
                lastRunData, AgentName.INSTALL);
    }

    /**
     * Get the status id of AGENTSTATUS of this hub
     *
     * @param agent
     *
     * @return
     */
    private String getStatusIdx(AgentName agent) {
        // A stored index is returned without a query; only a null field falls through to the
        // database. For an agent other than the three handled, agentType stays empty, the query
        // still runs, and the final switch returns null.
        String agentType = "";

        if (AgentName.INSTALL_BRIDGE == agent) {
            agentType = SEPM_HUB_BRIDGE_INSTALL_STATUS;

            if (installBridgeAgentIdx != null) {
                return installBridgeAgentIdx;
            }
        } else if (AgentName.INSTALL_UPLOADER == agent) {
            agentType = SEPM_HUB_UPLOADER_INSTALL_STATUS;
            
            if (installCollectorAgentIdx != null) {
                return installCollectorAgentIdx;
            }
        } else if (AgentName.INSTALL == agent) {
            agentType = AGENT_TYPE_INSTALL;
            
            if (installAgentIdx != null) {
                return installAgentIdx;
            }
        }

        // The flag is reset before each database lookup so it describes only this lookup. A stored
        // index returns earlier and leaves the flag unchanged, but the index is then non-empty, so
        // the caller's check does not use it.
        statusIdxLookupFailed = false;
        try {
            DatabaseHelper.executeQuery(SQL_QUERY_IDX, new DatabaseHelper.SQLCallback() {
                @Override
                public void callback(Connection conn, ResultSet rset) throws SQLException {
                    // An empty index is logged and not stored. If the callback runs for more than
                    // one row, the last non-empty index is kept.
                    String statusIdx = rset.getString(1);
                    if (StringUtils.isEmpty(statusIdx)) {
                        logger.error("getStatusIdx>> No record for this cloud hub in AgentStatus.");
                    } else {
                        switch (agent) {
                            case INSTALL_BRIDGE:
                                installBridgeAgentIdx = statusIdx;
                                break;
                            case INSTALL_UPLOADER:
                                installCollectorAgentIdx = statusIdx;
                                break;
                            case INSTALL:
                                installAgentIdx = statusIdx;
                                break;
                        }
                    }
                }
            }, new Object[]{agentType, agent.name(), SepmProperties.getServerId()});
        } catch (SQLException ex) {
            logger.error("getStatusIdx>> Error while executing SQL query. Exception: \n {}",
                    StringUtil.getFullStackTrace(ex));
            // The field for the agent stays null, so the caller receives null together with the
            // flag set to true.
            statusIdxLookupFailed = true;
        }

        // The field is returned instead of a local value so that the callback's assignment becomes
        // the result; when no row matched, it is still null.
        switch (agent) {
            case INSTALL_BRIDGE:
                return installBridgeAgentIdx;
            case INSTALL_UPLOADER:
                return installCollectorAgentIdx;
            case INSTALL:
                return installAgentIdx;
        }

        return null;
    }

    /**
     * Get the hub verison. Returns null for agents other than the bridge and uploader.
     *
     * @param agent
     *
     * @return
     */
    private String getHubVersion(AgentName agent) {
        // Same pattern as getStatusIdx, but only the bridge and uploader have version fields. For
        // any other agent the query runs with an empty agent type and the method returns null.
        String agentType = "";

        if (AgentName.INSTALL_BRIDGE == agent) {
            agentType = SEPM_HUB_BRIDGE_INSTALL_STATUS;

            if (installBridgeVersion != null) {
                return installBridgeVersion;
            }
        }

        if (AgentName.INSTALL_UPLOADER == agent) {
            agentType = SEPM_HUB_UPLOADER_INSTALL_STATUS;

            if (installCollectorVersion != null) {
                return installCollectorVersion;
            }
        }

        try {
            DatabaseHelper.executeQuery("select VERSION_BUILD from AGENTSTATUS with (NOLOCK) where  AGENTTYPE=? and " +
                    "AGENTNAME=? and MACHINE_NAME=? ", new DatabaseHelper.SQLCallback() {
                @Override
                public void callback(Connection conn, ResultSet rset) throws SQLException {
                    String version = rset.getString(1);

                    // An empty version is logged and not stored, so the field stays null and the
                    // next call queries again.
                    if (StringUtils.isEmpty(version)) {
                        logger.error("getHubVersion>> No record for this cloud hub in AgentStatus.");
                    } else {
                        switch (agent) {
                            case INSTALL_BRIDGE:
                                installBridgeVersion = (version == null) ? "" : version;
                                break;
                            case INSTALL_UPLOADER:
                                installCollectorVersion = (version == null) ? "" : version;
                                break;
                        }
                    }
                }
            }, new Object[]{agentType, agent.name(), SepmProperties.getServerId()});
        } catch (SQLException ex) {
            // The error is only logged; the version field keeps its previous value, which is null
            // here because a stored value returns earlier.
            logger.error("getHubVersion>> Error while executing SQL query. Exception: \n {}",
                    StringUtil.getFullStackTrace(ex));
        }

        switch (agent) {
            case INSTALL_BRIDGE:
                return installBridgeVersion;
            case INSTALL_UPLOADER:
                return installCollectorVersion;
        }

        return null;
    }

    /**
     * Get the last run data of the agent
     *
     * @param agent
     *
     * @return
     */
    private String getLastRunData(AgentName agent) {
        String agentType = "";

        if (AgentName.INSTALL_BRIDGE == agent) {
            agentType = SEPM_HUB_BRIDGE_INSTALL_STATUS;

            if (installBridgeLastRunData != null) {
                return installBridgeLastRunData;
            }
        } else if (AgentName.INSTALL_UPLOADER == agent) {
            agentType = SEPM_HUB_UPLOADER_INSTALL_STATUS;

            if (installCollectorLastRunData != null) {
                return installCollectorLastRunData;
            }
        } else {
            // For any other agent the error is logged, but the query still runs with an empty
            // agent type and the method returns null.
            logger.error("getLastRunData>> Invalid Agent. agent: {}", agent);
        }

        try {
            DatabaseHelper.executeQuery("select LASTRUN_DATA, LASTRUNGMT from AGENTSTATUS with (NOLOCK) where  " +
                    "AGENTTYPE=? and AGENTNAME=? and MACHINE_NAME=? ", new DatabaseHelper.SQLCallback() {
                @Override
                public void callback(Connection conn, ResultSet rset) throws SQLException {
                    // LASTRUNGMT is selected but only the first column is read. An empty value is
                    // logged and not stored, so the caller gets null and the status setter builds
                    // its default data.
                    String lastRunData = rset.getString(1);

                    if (StringUtils.isEmpty(lastRunData)) {
                        logger.error("getLastRunData>> No record for this cloud hub in AgentStatus.");
                    } else {
                        switch (agent) {
                            case INSTALL_BRIDGE:
                                installBridgeLastRunData = lastRunData;
                                break;
                            case INSTALL_UPLOADER:
                                installCollectorLastRunData = lastRunData;
                                break;
                        }
                    }
                }
            }, new Object[]{agentType, agent.name(), SepmProperties.getServerId()});
        } catch (SQLException ex) {
            logger.error("getLastRunData>> Error while executing SQL query. Exception: \n {}",
                    StringUtil.getFullStackTrace(ex));
        }

        // A successful read stays stored until the data setter clears it, so later reads for the
        // same agent skip the database.
        switch (agent) {
            case INSTALL_BRIDGE:
                return installBridgeLastRunData;
            case INSTALL_UPLOADER:
                return installCollectorLastRunData;
        }

        return null;
    }
}
