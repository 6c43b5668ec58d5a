/*
 * Describes a location migration as a migration id plus a "groups" array. Each entry pairs a
 * sepm_group_id with an epmp_group_id through MigrationSourceGroup.
 */
package com.lanretro.platform.bridge.command.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LocationMigrationPayload {

	@JsonProperty("unique_migration_id")
	private String uniqueMigrationId;
	
	/**
	 * PolicyMigrationPayload uses the same key and element type, so both requests share one
	 * group-mapping shape.
	 */
	@JsonProperty("groups")
	private List<MigrationSourceGroup> groupList;

	public String getUniqueMigrationId() {
		return uniqueMigrationId;
	}

	public void setUniqueMigrationId(String uniqueMigrationId) {
		this.uniqueMigrationId = uniqueMigrationId;
	}

	public List<MigrationSourceGroup> getGroupList() {
		return groupList;
	}

	public void setGroupList(List<MigrationSourceGroup> groupList) {
		this.groupList = groupList;
	}

}
