/*
 * Sends a license override command. The constructor sets the override endpoint as commandUri.
 * consumeLicenseCommand collects device and org unit targets and fetches a bridge access token. It
 * passes both, with the command's signed payload and certificate, to the inherited submitCommand.
 */
package com.lanretro.platform.bridge.command.handler;

import com.lanretro.platform.bridge.common.OAuthUtil;
import com.lanretro.platform.bridge.spoc.consumer.CloudCommand;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OverrideLicenseCommandHandler extends BaseLicenseCommandHandler {
	private static final Logger logger = LoggerFactory.getLogger(OverrideLicenseCommandHandler.class);
	public OverrideLicenseCommandHandler() {
		this.commandUri = "/sepm/api/v1/command-queue/license/override";
	}
	
	@Override
	protected boolean consumeLicenseCommand(CloudCommand cc) {
		
		boolean commandCreated = false;
		try {
			Map<String, List<String>> targetIds = getAllTargetIds(cc);
			// These lists go unchanged to submitCommand, which refuses the call when both are
			// blank after joining.
			List<String> hardwareKeys = targetIds.get("devices");
			List<String> sepmGroupIds = targetIds.get("org_units");
			
			logger.debug("consumeLicenseCommand>> hardwareKeys: {}, \n sepmGroupIds: {}", hardwareKeys, sepmGroupIds);
			// A null token is logged only by its presence and still passed on to submitCommand.
			String token = OAuthUtil.getInstance().getBridgeAccessToken(false);
			logger.debug("consumeLicenseCommand>> SEPM token retrieval succeeded ?: {}", token != null);
			
			commandCreated = submitCommand(hardwareKeys, sepmGroupIds,
					cc.getCommandObject().getSignedPayload(), cc.getCommandObject().getCertificate(), token);
			
		} catch (Exception ex) {
			// Any exception, such as a null command object or target map, gives false; only the
			// message is logged, not the stack trace.
			logger.error("consumeLicenseCommand>> Override License command failed. Exception: {}", ex.getMessage());
			commandCreated = false;
		}
		return commandCreated;
		
	}

}
