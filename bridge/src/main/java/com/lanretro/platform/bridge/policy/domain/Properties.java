package com.lanretro.platform.bridge.policy.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * The properties of a cloud policy feature: feature id, feature name, policy id, policy name and
 * version. Handlers key their SEPM policy id maps by this object.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Properties {

    @JsonProperty("id")
    private String id;
    @JsonProperty("name")
    private String name;
    @JsonProperty("policy")
    private String policy;
    @JsonProperty("policyName")
    private String policyName;
    @JsonProperty("version")
    private Integer version;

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

    public String getPolicy() {
        return policy;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    @Override
    public int hashCode() {
        // The policy name is left out: handlers rebuild the key from id, name, policy and version
        // only. Keep this field list the same as the one in equals.
        return new HashCodeBuilder(19, 29)
        .append(getId())
        .append(getName())
        .append(getPolicy())
        .append(getVersion())
        .toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Properties) {
            Properties properties = (Properties) obj;
            return new EqualsBuilder()
            .append(id, properties.getId())
            .append(name, properties.getName())
            .append(policy, properties.getPolicy())
            .append(version, properties.getVersion())
            .isEquals();
        }
        return false;
    }

    @Override
    public String toString() {
        return "Properties [id=" + getId() + ", name=" + getName() + ", policy=" + getPolicy() + ", policyName="
                + getPolicyName() + ", version=" + getVersion() + "]";
    }
}
