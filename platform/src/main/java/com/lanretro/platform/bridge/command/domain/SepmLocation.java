/*
 * Identifies one location a policy is assigned to, holding the epmp and sepm group ids plus the
 * location's id and name, all as strings. It is bound from JSON, and unknown keys are skipped.
 */
package com.lanretro.platform.bridge.command.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SepmLocation {

    /**
     * Uses the same two JSON keys as MigrationSourceGroup, so a group mapping's ids can be
     * compared with a location's ids directly.
     */
    @JsonProperty(value = "epmp_group_id", required = true)
    @JsonPropertyDescription("EPMP Group Id of My Company tree.")
    protected String epmpGroupId;

    @JsonProperty(value = "sepm_group_id", required = true)
    @JsonPropertyDescription("Sepm Group Id of My Company tree.")
    protected String sepmGroupId;

    /**
     * SepmLocationDetails names its own id and name with different keys, "location_id" and
     * "location_name". JSON written for one class therefore leaves these fields null in the other,
     * since unknown keys are ignored rather than rejected.
     */
    @JsonProperty(value = "sepm_location_id", required = true)
    @JsonPropertyDescription("SEPM Location Id")
    protected String sepmLocationId;

    @JsonProperty(value = "sepm_location_name", required = true)
    @JsonPropertyDescription("SEPM Location Name")
    protected String sepmLocationName;

    public String getEpmpGroupId() {
        return epmpGroupId;
    }

    public void setEpmpGroupId(String epmpGroupId) {
        this.epmpGroupId = epmpGroupId;
    }

    public String getSepmGroupId() {
        return sepmGroupId;
    }

    public void setSepmGroupId(String sepmGroupId) {
        this.sepmGroupId = sepmGroupId;
    }

    public String getSepmLocationId() {
        return sepmLocationId;
    }

    public void setSepmLocationId(String sepmLocationId) {
        this.sepmLocationId = sepmLocationId;
    }

    public String getSepmLocationName() {
        return sepmLocationName;
    }

    public void setSepmLocationName(String sepmLocationName) {
        this.sepmLocationName = sepmLocationName;
    }
}
