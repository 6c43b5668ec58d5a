package com.lanretro.platform.identity.udp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The access-management service's answer to a member's roles query: {"Resources":[{"privilegeSet":[...]}]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RoleInfoResponses {
    @JsonProperty("Resources")
    private RoleInfoResponse[] resources;

    public RoleInfoResponse[] getResources() {
        return resources;
    }
}
