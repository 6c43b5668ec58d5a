/*
 * Converts a cloud-mode command into a JSON document and hands it to the client manager's
 * postCloudMode. The document holds customer id, domain id, connect token and target ids.
 * parseCommand checks the data and resolves targets through the inherited getAllTargetIds.
 * populateTargets turns the "devices" and "org_units" lists into hardware_ids and group_ids
 * arrays. Missing fields, an empty target set or a lookup error all give null, which createCommand
 * still passes on.
 */
package com.lanretro.platform.bridge.command.handler;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.lanretro.platform.bridge.command.domain.CloudModeCommandData;
import com.lanretro.platform.bridge.sepmclient.SepmClientManager;
import com.lanretro.platform.bridge.spoc.consumer.CloudCommand;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudModeCommandHandler extends BaseCommandHandler {
	private static final Logger logger = LoggerFactory.getLogger(CloudModeCommandHandler.class);

	/**
	 * Key names of the JSON document passed to postCloudMode.
	 */
	public static final String CUSTOMER_ID = "cloud_customer_id";
	public static final String DOMAIN_ID = "cloud_domain_id";
	public static final String CONNECT_TOKEN = "connect_token";
	public static final String TARGETS = "targets";
	public static final String GROUP_IDS = "group_ids";
	public static final String HARDWARE_IDS = "hardware_ids";

	@Override
	public String createCommand(CloudCommand cc) {
		logger.debug("create command:{}", cc);
		JsonNode json = parseCommand(cc);
		logger.debug("createCommand->parsed command:{}", json);
		// json can be null here; the returned boolean alone decides the status string.
		boolean success = SepmClientManager.getInstance().postCloudMode(json);
		logger.debug("create command: response{}",success );
		return success ? "completed" : "failed";
	}

	protected JsonNode parseCommand(CloudCommand cc) {
		if ((cc == null) || (cc.getCommandObject() == null) || (cc.getCommandObject().getData() == null)) {
			return null;
		}
		// The cast assumes CloudModeCommandData; any other data type throws ClassCastException,
		// which this method does not catch.
		CloudModeCommandData data = (CloudModeCommandData) cc.getCommandObject().getData();

		// All three values must be non-blank, or no document is built.
		if ((StringUtils.isBlank(data.getCustomerId())) || (StringUtils.isBlank(data.getDomainId()))
				|| (StringUtils.isBlank(data.getCcToken()))) {
			logger.warn("parseCommand: required fields not exist {}", cc);
			return null;
		}

		ObjectNode json = new ObjectMapper().createObjectNode();
		json.put(CUSTOMER_ID, data.getCustomerId());
		json.put(DOMAIN_ID, data.getDomainId());
		json.put(CONNECT_TOKEN, data.getCcToken());
		
		try {
			// Any of the three caught exceptions discards the whole document rather than sending
			// it without targets.
			Map<String, List<String>> targets = getAllTargetIds(cc);
			ObjectNode targetJson = populateTargets(targets);
			
			if (targetJson == null) {
				return null;
			}
			json.set(TARGETS, targetJson);
		} catch (IllegalStateException | SQLException | IOException e) {
			logger.error("parseCommand: fail to parse the command, {}", cc);
			return null;
		}
		return json;
	}

	/**
	 * Example: {"devices": ["h1"], "org_units": []} gives {"hardware_ids": ["h1"]}. Null or empty
	 * lists are left out, and when both are, the result is null.
	 */
	private ObjectNode populateTargets(Map<String, List<String>> targets) {
		ObjectNode targetsJson = null;
		if (targets == null || targets.isEmpty()) {
			logger.warn("parseCommand: Could not find any targets. {}", targets);
			return null;
		} else {
			List<String> sepmDevices = targets.get("devices");
			List<String> sepmGroups = targets.get("org_units");
			if (sepmDevices != null && !sepmDevices.isEmpty()) {
				
				ArrayNode deviceArray = new ObjectMapper().createArrayNode();
				for (String sepmDevice : sepmDevices) {
					deviceArray.add(sepmDevice);
				}
				targetsJson = new ObjectMapper().createObjectNode();
				targetsJson.set(HARDWARE_IDS, deviceArray);
			}
			if (sepmGroups != null && !sepmGroups.isEmpty()) {	
				ArrayNode groupArray = new ObjectMapper().createArrayNode();
				for (String sepmGroup : sepmGroups) {
					groupArray.add(sepmGroup);
				}
				// Created lazily, so the object exists only when at least one list has entries.
				if (targetsJson == null) {
					targetsJson = new ObjectMapper().createObjectNode();
				}
				targetsJson.set(GROUP_IDS, groupArray);
			}
			// Covers a non-empty map that has nothing under either of the two keys.
			if (targetsJson == null) {
				logger.warn("parseCommand: Could not find any targets after parse the command data. {}", targets);
				return null;
			}
			return targetsJson;
		}
	}
}
