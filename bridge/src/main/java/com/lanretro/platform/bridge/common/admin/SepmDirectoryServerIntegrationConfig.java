package com.lanretro.platform.bridge.common.admin;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The directory server integration block of a SEPM server. Only the enable flag is mapped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SepmDirectoryServerIntegrationConfig {

    /**
     * Boxed, so null stands for a key that was not set.
     */
    @JsonProperty("enable")
    private Boolean enable;

    public Boolean getEnable() {
        return enable;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    @Override
    public String toString() {
        return "SepmDirectoryServerIntegrationConfig [enable=" + enable + "]";
    }
}
