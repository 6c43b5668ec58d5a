/*
 * Records where one policy is assigned: its id, a list of regular locations and a separate list of
 * quarantine locations, each entry a SepmLocation. ImportSepmPoliciesPayload deserializes a list
 * of these from its "policies" array.
 */
package com.lanretro.platform.bridge.command.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SepmPolicyAssignment {

    /**
     * Both lists share one element type and are filled independently, so a location may appear in
     * one, both or neither. An empty JSON array gives an empty list.
     */
    @JsonProperty(value = "assigned_to", required = true)
    @JsonPropertyDescription("To which locations this policy is assigned to.")
    protected List<SepmLocation> assignedTo;

    @JsonProperty(value = "assigned_to_quarantine", required = true)
    @JsonPropertyDescription("To which quarantine locations this policy is assigned to.")
    protected List<SepmLocation> assignedToQuarantine;

    @JsonProperty(value = "sepm_policy_id", required = true)
    @JsonPropertyDescription("SEPM Policy ID")
    protected String sepmPolicyId;

    public List<SepmLocation> getAssignedTo() {
        return assignedTo;
    }

    public void setAssignedTo(List<SepmLocation> assignedTo) {
        this.assignedTo = assignedTo;
    }

    public List<SepmLocation> getAssignedToQuarantine() {
        return assignedToQuarantine;
    }

    public void setAssignedToQuarantine(List<SepmLocation> assignedToQuarantine) {
        this.assignedToQuarantine = assignedToQuarantine;
    }

    public String getSepmPolicyId() {
        return sepmPolicyId;
    }

    public void setSepmPolicyId(String sepmPolicyId) {
        this.sepmPolicyId = sepmPolicyId;
    }
}
