/*
 * Reads SEPM's EPMP cloud enrollment and its client registrations from the SEPM database through
 * DatabaseHelper, which opens a new connection for each query and calls back once per row. Each
 * callback maps one row by column position into a transfer object and adds it to a local list, and
 * the method then answers from that list. The two reads differ on failure: the enrollment read
 * passes SQLException to its caller, while the registration read logs it and returns an empty
 * list.
 */
package com.lanretro.platform.hub.common;

import com.lanretro.platform.common.db.DatabaseHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads SEPM's EPMP cloud enrollment and client registrations from the SEPM database.
 */
public class EpmpCloudEnrollmentDAOImpl {

    private static final Logger logger = LoggerFactory.getLogger(EpmpCloudEnrollmentDAOImpl.class);

    /**
     * The column order here must match the positions 1 to 11 read in getEpmpCloudEnrollment's
     * callback.
     */
    private static final String SQL_QUERY_ENROLLMENT = "select EPMP_CUSTOMER_ID, EPMP_DOMAIN_ID, CLIENT_REGISTRY_ID, DEVICE_ID, "
            + "ENROLLMENT_TIMESTAMP, POLICY_SYNC_ENABLED, POLICY_SYNC_ENABLED_TIMESTAMP, SEPM_DOMAIN_ID, PRODUCT_ID, "
            + "ENCRYPTED_PASSWORD, MASTER_SITE_ID from EPMP_CLOUD_ENROLLMENT with (NOLOCK)";

    /** Oldest first: callers use the last one. */
    private static final String SQL_QUERY_CLIENT_REGISTRATIONS = "select POWERS_AUTH_TOKEN, ENCRYPTED_CLIENT_ID, ENCRYPTED_CLIENT_SECRET "
            + "from EPMP_CLIENT_REGISTRATION with (NOLOCK) order by IDX";

    /**
     * The enrollment, or null if SEPM is not enrolled.
     */
    public EpmpCloudEnrollmentTO getEpmpCloudEnrollment() throws SQLException {
        // Every row is mapped, but only the first one the database returns is kept; this query has
        // no order by.
        final List<EpmpCloudEnrollmentTO> result = new ArrayList<>();
        DatabaseHelper.executeQuery(SQL_QUERY_ENROLLMENT, new DatabaseHelper.SQLCallback() {
            @Override
            public void callback(Connection conn, ResultSet rset) throws SQLException {
                EpmpCloudEnrollmentTO to = new EpmpCloudEnrollmentTO();
                to.setEpmpCustomerId(rset.getString(1));
                to.setEpmpDomainId(rset.getString(2));
                to.setClientRegistryId(rset.getString(3));
                to.setDeviceId(rset.getString(4));
                to.setEnrollmentTimestamp(rset.getString(5));
                // getBoolean gives false for a NULL column, so a missing flag reads as policy sync
                // off; null text columns become "" in the setters.
                to.setPolicySyncEnabled(rset.getBoolean(6));
                to.setPolicySyncEnabledTimestamp(rset.getString(7));
                to.setSepmDomainId(rset.getString(8));
                to.setProductId(rset.getString(9));
                to.setEncryptedPassword(rset.getString(10));
                to.setMasterSiteId(rset.getString(11));
                result.add(to);
            }
        });
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * The client registrations, oldest first; empty if none (or they cannot be read).
     */
    public List<EpmpClientRegistrationTO> getEpmpClientRegistrations() {
        final List<EpmpClientRegistrationTO> result = new ArrayList<>();
        try {
            DatabaseHelper.executeQuery(SQL_QUERY_CLIENT_REGISTRATIONS, new DatabaseHelper.SQLCallback() {
                @Override
                public void callback(Connection conn, ResultSet rset) throws SQLException {
                    EpmpClientRegistrationTO to = new EpmpClientRegistrationTO();
                    to.setPowerSAuthToken(rset.getString(1));
                    to.setEncryptedClientId(rset.getString(2));
                    to.setEncryptedClientSecret(rset.getString(3));
                    result.add(to);
                }
            });
        } catch (SQLException ex) {
            logger.error("getEpmpClientRegistrations>> Unable to read the client registrations: {}", ex.getMessage());
            // Clearing drops the rows mapped before the failure, so callers get either all
            // registrations or none.
            result.clear();
        }
        return result;
    }
}
