/*
 * Carries an import of policies tied to one migration id. Each "policies" element becomes a
 * SepmPolicyAssignment holding a policy id and the locations it is assigned to, and unknown keys
 * are skipped.
 */
package com.lanretro.platform.bridge.command.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ImportSepmPoliciesPayload {

    /**
     * Elements keep JSON array order, and an empty array gives an empty list. Each element's
     * nested location lists are bound in the same pass.
     */
    @JsonProperty(value = "policies", required = true)
    @JsonPropertyDescription("List of SEPM Policies with their assignment info.")
    protected List<SepmPolicyAssignment> policies;

    @JsonProperty(value = "unique_migration_id", required = true)
    @JsonPropertyDescription("Migration ID")
    protected String migrationId;

    public List<SepmPolicyAssignment> getPolicies() {
        return policies;
    }

    public void setPolicies(List<SepmPolicyAssignment> policies) {
        this.policies = policies;
    }

    public String getMigrationId() {
        return migrationId;
    }

    public void setMigrationId(String migrationId) {
        this.migrationId = migrationId;
    }
}
