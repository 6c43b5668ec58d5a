/*
 * Handles location migration. It parses the command's JSON payload into a migration id and a list
 * of source groups, then fetches details for each location of each group from the client manager.
 * It posts them with the migration id through EpmpClientManager. Each step returns null or false
 * on failure, and createCommand reports "completed" only when the final post succeeds.
 */
package com.lanretro.platform.bridge.command.handler;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanretro.platform.bridge.command.domain.ImportSepmLocationsPayload;
import com.lanretro.platform.bridge.command.domain.LocationMigrationCommandData;
import com.lanretro.platform.bridge.command.domain.LocationMigrationPayload;
import com.lanretro.platform.bridge.command.domain.MigrationSourceGroup;
import com.lanretro.platform.bridge.command.domain.SepmLocationDetails;
import com.lanretro.platform.bridge.epmpclient.EpmpClientManager;
import com.lanretro.platform.bridge.policy.domain.SepmGroup;
import com.lanretro.platform.bridge.sepmclient.SepmClientManager;
import com.lanretro.platform.bridge.spoc.consumer.CloudCommand;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocationMigrationCommandHandler extends BaseCommandHandler {
	private static final Logger logger = LoggerFactory.getLogger(LocationMigrationCommandHandler.class);
	/**
	 * One mapper serves both the payload parsing and the serialization of location details.
	 */
	private final ObjectMapper mapper = new ObjectMapper();

	@Override
	public String createCommand(CloudCommand cc) {
		logger.debug("SEPM_LOCATION_MIGRATION command received.", cc);
		LocationMigrationPayload payload = getCommandData(cc);
		logger.debug("SEPM_LOCATION_MIGRATION payload:{}", payload);
		boolean success = postLocationDetailsToUpgradeService(payload);
		logger.debug("SEPM_LOCATION_MIGRATION command response: ", success);
		return success ? "completed" : "failed";
	}

	private LocationMigrationPayload getCommandData(CloudCommand cc) {
		if ((cc == null) || (cc.getCommandObject() == null) || (cc.getCommandObject().getData() == null)) {
			return null;
		}
		// parse data field
		try {
			logger.debug("LocationMigrationPayload.getCommandData");
			logger.debug(cc.getCommandObject().getData().toString());
			// A data object of another type throws ClassCastException here, which the generic
			// catch below turns into null.
			LocationMigrationCommandData data = (LocationMigrationCommandData) cc.getCommandObject().getData();
			logger.debug("data : " + data);
			if (data == null)
				return null;
			// The payload is a JSON string nested inside the data object, so it is parsed a second
			// time into LocationMigrationPayload.
			return mapper.readValue(data.getPayload(), LocationMigrationPayload.class);
		} catch (JsonParseException jsonException) {
			logger.error("getCommandData >> failed to parse data payload>> ", jsonException);
		} catch (Exception e) {
			// Every other failure, including a bad cast, is logged and falls through to null.
			logger.error("getCommandData >> failed to parse data payload>> ", e);
		}

		return null;
	}

	private boolean postLocationDetailsToUpgradeService(LocationMigrationPayload payload) {
		if (payload == null) {
			return false;
		}
		logger.debug("postLocationDetailsToUpgradeService>> migrationId: {}", payload.getUniqueMigrationId());
		try {
			// Null means an I/O or SQL error; a stop at an unresolved group instead returns a
			// partial list, which is still posted.
			List<SepmLocationDetails> details = getLocationsDetailFromSepm(payload.getGroupList());
			if (details == null) {
				return false;
			}
			logger.debug("postLocationDetailsToUpgradeService>> location details: {}",
					mapper.writeValueAsString(details));
			// The import body carries the migration id and one flat list of locations across all
			// groups.
			ImportSepmLocationsPayload importPayload = new ImportSepmLocationsPayload();
			importPayload.setMigrationId(payload.getUniqueMigrationId());
			importPayload.setLocations(details);
			// The post's boolean result becomes the command's result.
			return EpmpClientManager.postLocationDetails(mapper.writeValueAsString(importPayload));
		} catch (IOException ex) {
			logger.error("postLocationDetailsToUpgradeService>> Exception occurred.", ex);
			return false;
		}
	}

	/**
	 * Uses the group's SEPM id when present; otherwise it looks the id up from the EPMP id. Stops
	 * at the first group that cannot be resolved and returns the locations gathered so far; gives
	 * null on an IOException or SQLException.
	 */
	private List<SepmLocationDetails> getLocationsDetailFromSepm(List<MigrationSourceGroup> groups) {
		String[] locations;
		List<SepmLocationDetails> rawLocations = new ArrayList<>();
		try {
			SepmClientManager sepm = SepmClientManager.getInstance();
			for (MigrationSourceGroup group : groups) {
				SepmLocationDetails SepmLocationDetails;
				String epmpGroupId = group.getEpmpGroupId();
				String sepmGroupId = group.getSepmGroupId();
				// Only a null SEPM id triggers the lookup from the EPMP id; a blank but non-null
				// id is used as it is.
				if (sepmGroupId == null) {
					SepmGroup sepmGroup = sepm.getSepmGroup(epmpGroupId);
					if(sepmGroup == null) {
						logger.error(
								"getLocationsDetailFromSepm >> Cannot get sepm group id for epmp group id ; " + epmpGroupId);
						// Locations from earlier groups are kept and later groups are skipped, so
						// the caller cannot tell this from full success.
						return rawLocations;
					}
					sepmGroupId = sepmGroup.getId();
				}
				logger.debug("getLocationsDetailFromSepm>> Getting locations for sepmGroupId: {}", sepmGroupId);
				locations = sepm.getLocations(sepmGroupId);
				for (String location : locations) {
					// Keeps the text after the last slash, e.g. "a/b/loc42" becomes "loc42". A
					// value with no slash is kept whole, since lastIndexOf returns -1 and the
					// substring starts at 0.
					location = location.substring(location.lastIndexOf("/") + 1, location.length());
					logger.debug("getLocationsDetailFromSepm>> Getting xml for locationId: {}", location);
					SepmLocationDetails = sepm.getLocationDetails(sepmGroupId, location);
					// One detail entry per location, added in group order and then location order.
					rawLocations.add(SepmLocationDetails);
				}
			}
		} catch (IOException | SQLException ex) {
			logger.error("getLocationsDetailFromSepm>> Exception occurred.", ex);
			return null;
		}
		return rawLocations;
	}
}
