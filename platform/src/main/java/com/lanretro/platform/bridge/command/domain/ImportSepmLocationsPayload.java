/*
 * Carries an import of location details tied to one migration id. The "locations" array becomes
 * SepmLocationDetails objects and "unique_migration_id" becomes a string, while unknown keys are
 * skipped.
 */
package com.lanretro.platform.bridge.command.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ImportSepmLocationsPayload {

    /**
     * Elements are bound in JSON array order, and an empty array yields an empty list.
     */
    @JsonProperty(value = "locations", required = true)
    @JsonPropertyDescription("List of SEPM Location Details")
    protected List<SepmLocationDetails> locations;

    /**
     * Uses the same "unique_migration_id" key as the policy import and migration payloads.
     */
    @JsonProperty(value = "unique_migration_id", required = true)
    @JsonPropertyDescription("Migration ID")
    protected String migrationId;

    public List<SepmLocationDetails> getLocations() {
        return locations;
    }

    public void setLocations(List<SepmLocationDetails> locations) {
        this.locations = locations;
    }

    public String getMigrationId() {
        return migrationId;
    }

    public void setMigrationId(String migrationId) {
        this.migrationId = migrationId;
    }
}
