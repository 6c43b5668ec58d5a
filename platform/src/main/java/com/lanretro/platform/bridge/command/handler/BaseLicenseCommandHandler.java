/*
 * Turns a cloud license command into an HTTPS POST to a REST port on localhost, and maps the
 * outcome to "completed" or "failed". createCommand hands the work to the subclass's
 * consumeLicenseCommand. The override subclass gathers targets and a token, then calls
 * submitCommand. submitCommand serializes the license payload as JSON, posts it to the
 * subclass-set commandUri, and treats only a 200 reply as success. getLicensePolicyJson builds a
 * two-key JSON of signed payload and certificate, or returns null when either is blank.
 */
package com.lanretro.platform.bridge.command.handler;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanretro.platform.bridge.command.domain.CloudCommandObject;
import com.lanretro.platform.bridge.common.HttpUtil;
import com.lanretro.platform.bridge.policy.domain.SepmLicenseCommand;
import com.lanretro.platform.bridge.sepmclient.SepmClientManager;
import com.lanretro.platform.bridge.spoc.consumer.CloudCommand;
import com.lanretro.platform.bridge.tasks.BridgeConfigModule;
import com.lanretro.platform.hub.util.StringUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseLicenseCommandHandler extends BaseCommandHandler {
	private static final Logger logger = LoggerFactory.getLogger(BaseLicenseCommandHandler.class);
	/**
	 * Path appended to the localhost URL in submitCommand; subclasses assign it in their
	 * constructor, as the override handler does.
	 */
	protected String commandUri;
	@Override
	public String createCommand(CloudCommand cc) {
		// This local copy only keeps the log line readable; submitCommand reads the field itself,
		// not this substitute.
		String commandUri = this.commandUri != null ? this.commandUri: StringUtils.EMPTY;
		logger.info("createCommand>> Processing License command. commandUri: {}", commandUri);
		boolean success = consumeLicenseCommand(cc);
		logger.info("createCommand>> Processing License command done! License command creation success?: {}", success);
		return success ? "completed" : "failed";
	}
	/**
	 * Subclass hook: its boolean alone decides whether createCommand reports "completed" or
	 * "failed".
	 */
	protected abstract boolean consumeLicenseCommand(CloudCommand cc);
	
	protected boolean submitCommand(List<String> hardwareKeys, List<String> groupIdList, String signedPolicyPayload,
			String encodedCert, String token) {

		try {
			// The lists are joined only to test for emptiness; the request body carries the
			// original lists, not these CSV strings.
			String groupIds = StringUtil.getCSV(groupIdList);
			String hardwareIds = StringUtil.getCSV(hardwareKeys);
			
			// At least one target is required: when both joined strings are blank, no request is
			// sent and the call fails.
			if (StringUtils.isBlank(groupIds) && StringUtils.isBlank(hardwareIds)) {
				logger.error("submitCommand>> No OUs or devices found in the target command data. \n groupIds: {} \n hardwareIds: ", groupIds, hardwareIds);
				return false;
			}
			
			SepmLicenseCommand sepmLicCommand = new SepmLicenseCommand(signedPolicyPayload, encodedCert, hardwareKeys, groupIdList);
			HttpPost request = new HttpPost("https://localhost:" +
	                BridgeConfigModule.getBridgeConfigModule().getSepmRmmPort() + this.commandUri);
			HttpUtil.setRequestHeaders(request, token);
			request.setEntity(new StringEntity(new ObjectMapper().writeValueAsString(sepmLicCommand), ContentType.APPLICATION_JSON));
			
			// try-with-resources closes the response on every path, including the early return for
			// a non-200 status.
			try(CloseableHttpResponse httpResponse = SepmClientManager.getInstance().getSepmHttpClient().execute(request, HttpClientContext.create())) {
				// Only exactly 200 counts; any other code, including other 2xx codes, makes the
				// call fail.
				if (httpResponse.getStatusLine().getStatusCode() != 200) {
					logger.error("submitCommand>> HTTP error: {}", httpResponse.getStatusLine().getStatusCode());
					return false;
				}
				// The body must be a flat string-to-string map. Its entries are only logged, so
				// they never change the result. A body of another shape raises a Jackson
				// exception, which is an IOException and ends in false.
				Map<String, String> returnJson = new ObjectMapper().readValue(httpResponse.getEntity().getContent(),
						new TypeReference<Map<String, String>>() { });
				
				if (returnJson != null) {
					for (Map.Entry<String, String> resultRow : returnJson
							.entrySet()) {
						logger.debug("submitCommand>> command Id: {} : {}", resultRow.getKey(), resultRow.getValue());
					}
				}
				logger.info("submitCommand>> Processing LICENSE command done!");
				return true;
			}
		} catch (IOException ex) {
			// IOExceptions from serializing, sending or parsing all end here as false; runtime
			// exceptions are not caught and reach the caller.
			logger.error("submitCommand>> Command failed. Exception: ", ex);
			return false;
		}
	}
	/**
	 * Returns {"signed_payload": ..., "certificate": ...} as a string, or null when the command
	 * object is missing or either value is blank, so callers must handle null.
	 */
	protected String getLicensePolicyJson(CloudCommand cloudCommand) throws IOException {
		CloudCommandObject commandObject = cloudCommand.getCommandObject();
		if (commandObject == null || StringUtils.isBlank(commandObject.getSignedPayload()) ||
				StringUtils.isBlank(commandObject.getCertificate())) {
			logger.error("getLicensePolicyJson>> Invalid policy details. No valid entitlements found.");
			return null;
		}
		JSONObject json = new JSONObject();
		json.put("signed_payload", commandObject.getSignedPayload());
		json.put("certificate", commandObject.getCertificate());
		return json.toString();
	}
}
