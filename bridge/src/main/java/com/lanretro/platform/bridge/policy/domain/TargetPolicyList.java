/*
 * Maps the policies assigned to a target asset group: a count plus an id and version for each
 * policy. Unknown keys are dropped at both levels.
 */
package com.lanretro.platform.bridge.policy.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The policies assigned to a target asset group: a count plus the policy id and version of each.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TargetPolicyList {

    /**
     * Taken as sent: nothing ties it to the size of policies, and a missing key reads as 0.
     */
    @JsonProperty("count")
    private int count;
    @JsonProperty("policies")
    private List<TargetPolicy> policies;

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Null when the "policies" key was missing.
     */
    public List<TargetPolicy> getPolicies() {
        return policies;
    }

    public void setPolicies(List<TargetPolicy> policies) {
        this.policies = policies;
    }

    /**
     * One assigned policy: its id and version.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TargetPolicy {

        @JsonProperty("id")
        private String id;
        /**
         * Primitive like Sources.version, so a missing version reads as 0 and compares by value.
         */
        @JsonProperty("version")
        private int version;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public int getVersion() {
            return version;
        }

        public void setVersion(int version) {
            this.version = version;
        }
    }
}
