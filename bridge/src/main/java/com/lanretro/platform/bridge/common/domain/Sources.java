package com.lanretro.platform.bridge.common.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * One entry of the "sources" list of a SEPM policy: the origin of the policy (id, name and version
 * of the cloud policy it was made from). Also read as the "source_info" of a cloud command target.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Sources {

    @JsonProperty("id")
    private String id;
    @JsonProperty("name")
    private String name;
    /**
     * Primitive, so a missing key reads as 0 and versions compare by value.
     */
    @JsonProperty("version")
    private int version;
    @JsonProperty("exclusiveedit")
    private boolean exclusiveEdit;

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

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public boolean isExclusiveEdit() {
        return exclusiveEdit;
    }

    public void setExclusiveEdit(boolean exclusiveEdit) {
        this.exclusiveEdit = exclusiveEdit;
    }

    @Override
    public int hashCode() {
        // Keep this field list the same as the one in equals.
        return new HashCodeBuilder(19, 29)
        .append(getId())
        .append(getName())
        .append(getVersion())
        .append(isExclusiveEdit())
        .toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Sources) {
            Sources sources = (Sources) obj;
            return new EqualsBuilder()
            .append(id, sources.getId())
            .append(name, sources.getName())
            .append(version, sources.getVersion())
            .append(exclusiveEdit, sources.isExclusiveEdit())
            .isEquals();
        }
        return false;
    }

    @Override
    public String toString() {
        return "Sources [id=" + getId() + ", name=" + getName() + ", version=" + getVersion() + ", exclusiveEdit="
                + isExclusiveEdit() + "]";
    }
}
