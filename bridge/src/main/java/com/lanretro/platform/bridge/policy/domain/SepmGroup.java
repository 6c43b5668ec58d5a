package com.lanretro.platform.bridge.policy.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Mapper class of SEPM Group.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SepmGroup {

    @JsonProperty("id")
    private String id;
    /**
     * A primitive boolean, so a missing key reads as false. That cannot be told apart from an
     * explicit false.
     */
    @JsonProperty("policyInheritanceEnabled")
    private boolean policyInheritanceEnabled;

    /**
     * Null when the payload has no "id".
     */
    public String getId() {
        return id;
    }

    /**
     * Configures the id.
     * @param id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Identifies whether inheritance enabled for this group.
     * @return
     */
    public boolean isPolicyInheritanceEnabled() {
        return policyInheritanceEnabled;
    }

    /**
     * configures the policyInheritanceEnabled
     * @param policyInheritanceEnabled
     */
    public void setPolicyInheritanceEnabled(boolean policyInheritanceEnabled) {
        this.policyInheritanceEnabled = policyInheritanceEnabled;
    }

}
