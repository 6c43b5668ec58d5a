/*
 * Unenrolls the hub through SepmClientManager when a cloud command asks for it. The command itself
 * is only logged, and the boolean result maps to "completed" or "failed".
 */
package com.lanretro.platform.bridge.command.handler;

import com.lanretro.platform.bridge.sepmclient.SepmClientManager;
import com.lanretro.platform.bridge.spoc.consumer.CloudCommand;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of command handlers for UnenrollHub EPMP command.
 *
 */
public class UnenrollHubCommandHandler extends BaseCommandHandler {

    private static final Logger logger = LoggerFactory.getLogger(UnenrollHubCommandHandler.class);

    @Override
    public String createCommand(CloudCommand cc) {
        logger.warn("createCommand>> Un-enrolling HUB... \n CommandData: {}" + cc);
        // No try block here, so an exception from unenrollHub reaches the caller instead of
        // becoming "failed".
        boolean unEnrollmentSuccessfulFromBridge = SepmClientManager.getInstance().unenrollHub();
        if (unEnrollmentSuccessfulFromBridge) {
            logger.warn("createCommand>> Un-enrolling HUB done! Unenrollment successfully completed.");
        } else {
            logger.error("createCommand>> Un-enrolling HUB done! Unenrollment failed. Check the logs for more details.");
        }
        return unEnrollmentSuccessfulFromBridge ? "completed" : "failed";
    }
}
