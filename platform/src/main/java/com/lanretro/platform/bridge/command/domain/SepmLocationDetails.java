/*
 * Holds one location's id, name and rules, with the rules kept as an XML document inside a JSON
 * string value. ImportSepmLocationsPayload deserializes a list of these from its "locations"
 * array, and unknown keys are skipped.
 */
package com.lanretro.platform.bridge.command.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SepmLocationDetails {

    @JsonProperty(value = "location_id", required = true)
    @JsonPropertyDescription("Location Id")
    protected String locationId;

    @JsonProperty(value = "location_name", required = true)
    @JsonPropertyDescription("Location Name")
    protected String locationName;

    /**
     * The XML arrives as an escaped JSON string and is stored unparsed, so any parsing or
     * validation happens wherever the getter's result is consumed.
     */
    @JsonProperty(value = "location_rules_xml", required = true)
    @JsonPropertyDescription("Location Rules as XML String")
    protected String locationRulesXml;

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getLocationRulesXml() {
        return locationRulesXml;
    }

    public void setLocationRulesXml(String locationRulesXml) {
        this.locationRulesXml = locationRulesXml;
    }
}
