/*
 * Describes a policy migration: a migration id, policy type names, group mappings and three
 * optional flags. There are no setters, so values arrive only when Jackson writes the annotated
 * private fields directly. The is... accessors turn an absent or null flag into false, so callers
 * always get a definite answer.
 */
package com.lanretro.platform.bridge.command.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PolicyMigrationPayload {

	@JsonProperty("unique_migration_id")
	private String uniqueMigrationId;
	@JsonProperty("policy_types")
	private List<String> policyTypeList;
	@JsonProperty("all_location_policies")
	private Boolean getAllLocationPolicies;
	@JsonProperty("cloud_replicated_policies")
	private Boolean cloudReplicatedPolicies;
	@JsonProperty("quarantine_location_policies")
	private Boolean getQuarantineLocationPolicies;
	@JsonProperty("groups")
	private List<MigrationSourceGroup> groupList;

	public List<String> getPolicyTypeList() {
		return policyTypeList;
	}

	/**
	 * For example, a body without "all_location_policies", or with it set to null, returns
	 * Boolean.FALSE. {"all_location_policies": true} returns TRUE.
	 */
	public Boolean isCollectAllLocationPolicies() {
		if (getAllLocationPolicies == null) {
			return Boolean.FALSE;
		}
		return getAllLocationPolicies;
	}

	public Boolean isCollectQuarantineLocationPolicies() {
		if (getQuarantineLocationPolicies == null) {
			return Boolean.FALSE;
		}
		return getQuarantineLocationPolicies;
	}

	public String getUniqueMigrationId() {
		return uniqueMigrationId;
	}

    public Boolean isCollectCloudReplicatedPolicies() {
        if (cloudReplicatedPolicies == null) {
            return Boolean.FALSE;
        }
        return cloudReplicatedPolicies;
    }

	/**
	 * Unlike the flags, the lists are returned as they are and stay null when their keys are
	 * missing.
	 */
	public List<MigrationSourceGroup> getGroupList() {
		return groupList;
	}
}
