package com.lanretro.platform.identity.udp;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One role of a member, with its expanded privileges.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RoleInfoResponse {
    @JsonProperty("privilegeSet")
    private String[] privilegeSet;

    public String[] getPrivilegeSet() {
        return privilegeSet;
    }
}
