/*
 * Reads cloud enrollment details from the database named in the sensor config file, polling until
 * they are complete. getEnrollmentInfo connects, fetches and retries with a fixed wait.
 * isHubEnrolled calls it and repeats the same completeness test to give a yes or no answer.
 */
package com.lanretro.platform.bridge.common;

import com.lanretro.platform.common.HubConstant;
import com.lanretro.platform.common.db.SepmDbConnector;
import com.lanretro.platform.hub.common.CloudEnrollmentInfo;
import com.lanretro.platform.hub.common.EpmpCloudEnrollmentTO;
import com.lanretro.platform.hub.common.SensorConfig;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnrollmentUtil {

    private final static Logger logger = LoggerFactory.getLogger(EnrollmentUtil.class);

    /**
     * Each pass rebuilds the config and reinitializes the connector, so a database that comes up
     * late is still reached. tryCount starts at 0 and rises after every incomplete pass, and the
     * loop stops once it reaches 21. That allows at most 21 attempts, each followed by a 15 second
     * wait, about 315 seconds in all. The result can be null, or the last incomplete object
     * fetched if later attempts throw.
     */
    public static EpmpCloudEnrollmentTO getEnrollmentInfo() {
		EpmpCloudEnrollmentTO enrollmentTO = null;
		Boolean retry = false;
		int tryCount = 0;
		do {
			try {
				SensorConfig dbConfig = new SensorConfig (HubConstant.SENSOR_FILE);
				SepmDbConnector.initialize(dbConfig.getJdbcUrl(), dbConfig.getUsername(), dbConfig.getPassword());
				CloudEnrollmentInfo enrollmentInfo = new CloudEnrollmentInfo();
				enrollmentTO = enrollmentInfo.getEpmpCloudEnrollmentDetails();
			} catch (Exception ex) {
				// SQL errors are expected while the database is still starting; only log them on the last try
				boolean printException = true;
				// Exceptions other than SQLException are logged on every attempt.
				if (ex instanceof SQLException && tryCount < 20) {
					printException = false;
				}
				if (printException) {
					logger.warn("getEnrollmentInfo>> Unable to get enrollment info. Exception: {}", ex.getMessage());
				}
			}
			// check if data received. If not, wait for sometime
			if (enrollmentTO == null || enrollmentTO.getProductId().isEmpty() || enrollmentTO.getEpmpCustomerId().isEmpty()
					|| enrollmentTO.getEpmpDomainId().isEmpty() || enrollmentTO.getEncryptedPassword().isEmpty()) {
				logger.warn("getEnrollmentInfo>> Unable to get enrollment info, retryCount({})", tryCount);
				tryCount++;
				retry = true;
				try {
					// This wait also runs after the final failed attempt, before the loop
					// condition ends the loop.
					Thread.sleep(15 * 1000);
				} catch (InterruptedException ex) {
					logger.warn("getEnrollmentInfo>> Exception while getting enrollment info: {}",ex.getMessage());
				}
			} else {
				// A complete result ends the loop at once, with no wait.
				retry = false;
			}
		} while (retry && tryCount <= 20);

		return enrollmentTO;
    }

    /**
     * True only for a result with the fields that getEnrollmentInfo waits for. Can block for the
     * whole retry period.
     */
    public static boolean isHubEnrolled()
    {
        boolean result = false;

        EpmpCloudEnrollmentTO enrollmentTO = getEnrollmentInfo();
        // The test is repeated here because getEnrollmentInfo can return an incomplete object once
        // its retries run out.
        if (enrollmentTO != null && !enrollmentTO.getProductId().isEmpty() && !enrollmentTO.getEpmpCustomerId().isEmpty()
                && !enrollmentTO.getEpmpDomainId().isEmpty() && !enrollmentTO.getEncryptedPassword().isEmpty()) {
            result = true;
        }

        return result;
    }
}
