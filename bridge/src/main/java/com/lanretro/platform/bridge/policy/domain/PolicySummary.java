/*
 * Maps one entry of the SEPM policy summary to a plain mutable bean: identity, policy type and
 * subtype, the cloud groups it is assigned to, and the cloud policies it came from. Unknown keys
 * are dropped. No field is checked, so any key missing from the response stays null.
 */
package com.lanretro.platform.bridge.policy.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanretro.platform.bridge.common.domain.Sources;

import java.util.List;

/**
 * One entry of the SEPM policy summary: the policy, its type and subtype, the cloud groups it is
 * assigned to and its sources.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PolicySummary {

    @JsonProperty("id")
    private String id;
    @JsonProperty("name")
    private String name;
    /**
     * The JSON key is "policytype", all lower case, and "subtype" below feeds policySubType, so
     * renaming a field does not change the key it reads.
     */
    @JsonProperty("policytype")
    private String policyType;
    @JsonProperty("subtype")
    private String policySubType;
    /**
     * Null when the policy is assigned to no cloud group.
     */
    @JsonProperty("assignedtocloudgroups")
    private List<String> assignedToCloudGroups;
    /**
     * Entries compare by Sources.equals, which includes version, so the same cloud policy at
     * another version counts as a different source.
     */
    @JsonProperty("sources")
    private List<Sources> sources;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPolicyType() {
        return policyType;
    }

    public void setPolicyType(String policyType) {
        this.policyType = policyType;
    }

    public String getPolicySubType() {
        return policySubType;
    }

    public void setPolicySubType(String policySubType) {
        this.policySubType = policySubType;
    }

    /**
     * Returned as held and null when the key was missing, so callers must check before iterating.
     */
    public List<String> getAssignedToCloudGroups() {
        return assignedToCloudGroups;
    }

    public void setAssignedToCloudGroups(List<String> assignedToCloudGroups) {
        this.assignedToCloudGroups = assignedToCloudGroups;
    }

    public List<Sources> getSources() {
        return sources;
    }

    public void setSources(List<Sources> sources) {
        this.sources = sources;
    }

    /**
     * The nested lists print through their own toString, so each Sources entry appears in full
     * with its version.
     */
    @Override
    public String toString() {
        return "PolicySummary [id=" + getId() + ", name=" + getName() + ", policyType=" + getPolicyType()
                + ", policySubType=" + getPolicySubType() + ", assignedToCloudGroups=" + getAssignedToCloudGroups()
                + ", sources=" + getSources() + "]";
    }
}
