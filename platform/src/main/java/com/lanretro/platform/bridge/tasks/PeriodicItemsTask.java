/*
 * Runs each timer pass of the bridge's periodic work. It marks the bridge agent active in the
 * database, touches the uploader last-run time, then asks SepmClientManager for the Cloud
 * enrollment status and unenrolls the hub when that status is unenrolled or pending unenroll.
 * Delay and interval come from Settings strings parsed once in the constructor, falling back to
 * ten minutes each, and TaskScheduler reads them through getDelayMinutes and getIntervalPeriod.
 * getInstance keeps one shared instance, and the uploader status file path is resolved lazily and
 * cached in a static field.
 */
package com.lanretro.platform.bridge.tasks;

import com.lanretro.lib.msg.Settings;
import com.lanretro.platform.bridge.epmpclient.EpmpClientConstant;
import com.lanretro.platform.bridge.sepmclient.SepmClientManager;
import com.lanretro.platform.common.EnvironmentUtil;
import com.lanretro.platform.hub.common.HubRunningStatusDAOImpl;
import com.lanretro.platform.hub.common.HubStatusDAOImpl;

import org.apache.commons.lang3.StringUtils;

/**
 * This periodic task performs bridge-related items that must run periodically. 
 */
public class PeriodicItemsTask extends BridgeTask {
    /**
     * Fallbacks, in minutes, used when the matching Settings key is absent or is not an integer.
     */
    private static final int DEFAULT_INITIAL_DELAY_MINUTES = 10;
    private static final int DEFAULT_INITIAL_INTERVAL_MINUTES = 10;
    private static final String periodicTimerDelay = "periodic.timer.delay.minutes";
    private static final String periodicTimerInterval = "periodic.timer.interval.minutes";
    /**
     * Caches the result of EnvironmentUtil.getUploaderStatusFilePath and stays null until the path
     * is first resolved.
     */
    private static String uploaderStatusFilePath = null;
    

    /**
     * Null means the value was missing or unparsable, so the getters return the defaults.
     */
    private Integer initialDelayInMinutes;
    private Integer initialIntervalInMinutes;
    
    private static PeriodicItemsTask perodicItemsTask;
    
    public PeriodicItemsTask(Settings config) 
    {   
        String delayTimer = (String)config.get(periodicTimerDelay);
        String intervalTimer = (String)config.get(periodicTimerInterval);
        // Each key is parsed in its own try block, so a bad delay does not discard a good
        // interval; for example, delay "15" and interval "abc" give 15 and the default 10.
        try 
        {
            if (delayTimer != null)
            {
                initialDelayInMinutes = Integer.parseInt(delayTimer);
            }
        } catch (NumberFormatException ex)
        {
            logger.error("init>> Invalid initialDelayInMinutes. NumberFormatException: {}",
                    ex.getMessage());
        }
        try 
        {
            if (intervalTimer != null)
            {
                initialIntervalInMinutes = Integer.parseInt(intervalTimer);
            }
        } catch (NumberFormatException ex)
        {
            logger.error("init>> Invalid initialIntervalInMinutes. NumberFormatException: {}",
                    ex.getMessage());
        }  
    }
    
    /**
     * The first caller's Settings fix the delay and interval; later calls return the same object
     * and ignore their argument.
     */
    public static PeriodicItemsTask getInstance (Settings config)
    {
        if (perodicItemsTask == null)
            perodicItemsTask = new PeriodicItemsTask(config);
        
        return perodicItemsTask;
    }
   
    public long getDelayMinutes()
    {
         return (initialDelayInMinutes != null) ? initialDelayInMinutes : DEFAULT_INITIAL_DELAY_MINUTES;
    }

    public long getIntervalPeriod()
    {
        return (initialIntervalInMinutes != null) ? initialIntervalInMinutes : DEFAULT_INITIAL_INTERVAL_MINUTES;
    }

    @Override
    protected void execute() throws Throwable {
        logger.debug("execute>> Periodic Items Task has been initiated.");
        // Runs first. If it throws, the exception reaches BridgeTask.run, which logs it, and the
        // unenroll check is skipped for this pass.
        updateAgentStatus();
        checkAndExecuteUnEnrollBasedOnCloudUnEnrollStatus();
        logger.debug("execute>> Periodic Items Task has been completed.");
    }
    
    private static String getUploaderStatusFilePath() {
        // isBlank also covers null, so a path that could not be resolved is looked up again on the
        // next call instead of being cached as missing.
        if (StringUtils.isBlank(uploaderStatusFilePath)) {
            uploaderStatusFilePath = EnvironmentUtil.getUploaderStatusFilePath();
        }
        return uploaderStatusFilePath;
    }

    /**
     * Checks the Cloud enrollment status and un-enrolls the hub through SEPM
     * only if the Cloud's product status is unenrolled or pending unenrolled.
     */
    private void checkAndExecuteUnEnrollBasedOnCloudUnEnrollStatus()
    {
        try
        {
            String cloudEnrollmentStatus = SepmClientManager.getCloudEnrollmentStatus();
            boolean unEnrollmentSuccessfulAtSepm = false;
            logger.debug("checkAndExecuteUnEnrollBasedOnCloudUnEnrollStatus>> cloud-enrollment-status : " + cloudEnrollmentStatus);
            // A null status only logs an error; no unenroll is attempted and the result stays
            // false.
            if (cloudEnrollmentStatus != null)
            {
                // Matches the two enum names case-insensitively; any other status returns early,
                // without the outcome log below.
                boolean isUnenrolledOrPendingUnenrolled = EpmpClientConstant.PRODUCT_STATUS.UNENROLLED.toString().equalsIgnoreCase(cloudEnrollmentStatus) ||
                        EpmpClientConstant.PRODUCT_STATUS.PENDING_UNENROLL.toString().equalsIgnoreCase(cloudEnrollmentStatus);
                if (!isUnenrolledOrPendingUnenrolled)
                {
                    return;
                }
                unEnrollmentSuccessfulAtSepm = SepmClientManager.getInstance().unenrollHub();
            } else
            {
                logger.error("checkAndExecuteUnEnrollBasedOnCloudUnEnrollStatus >> Unable to get Cloud's Enrollment Status");
            }
            logger.debug("checkAndExecuteUnEnrollBasedOnCloudUnEnrollStatus >> hub-unenrolled ? : " + unEnrollmentSuccessfulAtSepm);
        } catch (Throwable th)
        {
            logger.error("checkAndExecuteUnEnrollBasedOnCloudUnEnrollStatus>> Failed due to exception: " + th.getMessage());
        }
    }
    
    /** 
     * Marks the bridge agent as active and updates the uploader last run time.
     */
    private void updateAgentStatus(){
        HubRunningStatusDAOImpl agentStatus = new HubRunningStatusDAOImpl();
        // Updating bridge agent status as active in DB.
        agentStatus.setHubStatusInfo(System.currentTimeMillis(), HubStatusDAOImpl.RunningStatusCode.ACTIVE.getValue(), HubStatusDAOImpl.AgentName.BRIDGE.name());
        // Updating uploader last run time.
        agentStatus.updateUploaderAgentsLastRunTime(getUploaderStatusFilePath());
	    logger.debug("updateAgentStatus>> Updated uploader last run time.");
	}
}
