package com.lanretro.platform.hub.common;

import com.lanretro.platform.common.db.DatabaseHelper;

import java.sql.SQLException;
import java.util.List;

/**
 * SEPM's cloud enrollment and its local site id, read from the SEPM database on each call.
 */
public class CloudEnrollmentInfo {

    private final EpmpCloudEnrollmentDAOImpl dao = new EpmpCloudEnrollmentDAOImpl();

    public CloudEnrollmentInfo() throws SQLException {
    }

    /**
     * The enrollment, or null if SEPM is not enrolled.
     */
    public EpmpCloudEnrollmentTO getEpmpCloudEnrollmentDetails() throws SQLException {
        return dao.getEpmpCloudEnrollment();
    }

    public String getSepmSiteId() throws SQLException {
        return DatabaseHelper.getLocalSiteId();
    }

    public List<EpmpClientRegistrationTO> getClientRegistrations() throws SQLException {
        return dao.getEpmpClientRegistrations();
    }
}
