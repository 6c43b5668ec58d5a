/*
 * Submits a reset-license-override command for the devices and groups a cloud command targets. The
 * constructor sets the inherited commandUri. consumeLicenseCommand reads the targets, gets a
 * bridge access token and hands both to the inherited submitCommand, reporting its result.
 */
package com.lanretro.platform.bridge.command.handler;

import com.lanretro.platform.bridge.common.OAuthUtil;
import com.lanretro.platform.bridge.spoc.consumer.CloudCommand;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of command handlers for Reset License Override EPMP command.
 *
 */
public class ResetLicenseCommandHandler extends BaseLicenseCommandHandler {

    private static final Logger logger = LoggerFactory.getLogger(ResetLicenseCommandHandler.class);

    public ResetLicenseCommandHandler() {
        super();
        // Path of the SEPM command-queue endpoint for resetting a license override, stored in the
        // field inherited from BaseLicenseCommandHandler.
        commandUri = "/sepm/api/v1/command-queue/license/resetoverride";
    }

    @Override
    protected boolean consumeLicenseCommand(CloudCommand cc) {
        boolean commandCreated = false;
        try {
            Map<String, List<String>> targetIds = getAllTargetIds(cc);
            List<String> hardwareKeys = targetIds.get("devices");
            List<String> sepmGroupIds = targetIds.get("org_units");

            logger.debug("consumeLicenseCommand>> hardwareKeys: {}, \n sepmGroupIds: {}", hardwareKeys, sepmGroupIds);

            // Only whether a token came back is logged, never the token itself.
            String token = OAuthUtil.getInstance().getBridgeAccessToken(false);
            logger.debug("consumeLicenseCommand>> SEPM token retrieval succeeded ?: {}", (token != null));

            // The token is passed even when null. Any exception from target reading, token fetch
            // or submission is caught below and reported as false.
            commandCreated = submitCommand(hardwareKeys, sepmGroupIds, null, null, token);
        } catch (Exception ex) {
            logger.error("consumeLicenseCommand>> Override License command failed. Exception: {}", ex.getMessage());
            commandCreated = false;
        }
        return commandCreated;
    }

}
