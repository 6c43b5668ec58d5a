/*
 * Quarantines SEPM clients named by a cloud command. The device hardware keys and SEPM group ids
 * are read from the command's target ids under "devices" and "org_units". They are passed to
 * SepmClientManager.quarantineClients, whose result, or an exception, decides "completed" or
 * "failed".
 */
package com.lanretro.platform.bridge.command.handler;

import com.lanretro.platform.bridge.sepmclient.SepmClientManager;
import com.lanretro.platform.bridge.spoc.consumer.CloudCommand;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of command handlers for Quarantine EPMP command.
 *
 */
public class QuarantineCommandHandler extends BaseCommandHandler {

    private static final Logger logger = LoggerFactory.getLogger(QuarantineCommandHandler.class);

    @Override
    public String createCommand(CloudCommand cc) {
        logger.info("createCommand>> Processing Quarantine command...");
        boolean success = true;
        try {
            Map<String, List<String>> targetIds = getAllTargetIds(cc);
            // Map.get gives null for an absent key, and that null is passed on unchanged.
            List<String> hardwareKeys = targetIds.get("devices");
            List<String> sepmGroupIds = targetIds.get("org_units");

            logger.debug("createCommand>> hardwareKeys: {}, \n sepmGroupIds: {}", hardwareKeys, sepmGroupIds);

            success = SepmClientManager.getInstance().quarantineClients(hardwareKeys, sepmGroupIds);
        } catch (Exception ex) {
            // Only the exception message is logged, not the stack trace.
            logger.error("createCommand>> Quarantine Command failed. Exception: {}", ex.getMessage());
            success = false;
        }
        logger.info("createCommand>> Processing Quarantine command done! success ? " + success);
        return success ? "completed" : "failed";
    }
}
