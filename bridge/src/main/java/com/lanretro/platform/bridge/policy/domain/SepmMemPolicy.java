package com.lanretro.platform.bridge.policy.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanretro.platform.bridge.common.domain.Sources;

import java.util.ArrayList;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Mapper class of SEPM MEM Policy
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SepmMemPolicy {

    /**
     * "enabled" is kept as the raw string and not parsed. With no NON_NULL setting, null fields
     * are written as JSON null.
     */
    @JsonProperty("enabled")
    private String enabled;
    @JsonProperty("name")
    private String name;
    @JsonProperty("desc")
    private String desc;
    @JsonProperty("configuration")
    private MemConfiguration configuration;
    /**
     * The JSON key is all lower case while the field is camel case. The wire name comes only from
     * the annotation.
     */
    @JsonProperty("lockedoptions")
    private MemLockedOptions lockedOptions;
    @JsonProperty("sources")
    private ArrayList<Sources> sources;

    /**
     * Fetches the sources list
     * @return
     */
    public ArrayList<Sources> getSources() {
        return sources;
    }

    /**
     * Configures the list of sources
     * @param sources
     */
    public void setSources(ArrayList<Sources> sources) {
        this.sources = sources;
    }

    /**
     * Fetches the enabled string.
     * @return
     */
    public String getEnabled() {
        return enabled;
    }

    /**
     * Configures the enabled string.
     * @param enabled
     */
    public void setEnabled(String enabled) {
        this.enabled = enabled;
    }
     
    /**
     * Fetches the name.
     * @return
     */
    public String getName() {
        return name;
    }

    /**
     * Configures the name.
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Fetches the description.
     * @return
     */
    public String getDesc() {
        return desc;
    }

    /**
     * Configures the description.
     * @param desc
     */
    public void setDesc(String desc) {
        this.desc = desc;
    }

    /**
     * Fetches the MEM configuration.
     * @return
     */
    public MemConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Configures the MEM policy configuration.
     * @param configuration
     */
    public void setConfiguration(MemConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Fetches the lock options of MEM policy.
     * @return
     */
    public MemLockedOptions getLockedOptions() {
        return lockedOptions;
    }

    /**
     * Configures the lock options of MEM policy.
     * @param lockedOptions
     */
    public void setLockedOptions(MemLockedOptions lockedOptions) {
        this.lockedOptions = lockedOptions;
    }

    @Override
    public int hashCode() {
        // The hash depends on MemConfiguration, MemLockedOptions and Sources hashing in line with
        // their equals. Keep this field list the same as the one in equals.
        return new HashCodeBuilder(19, 29)
        .append(getEnabled())
        .append(getName())
        .append(getDesc())
        .append(getConfiguration())
        .append(getLockedOptions())
        .append(getSources())
        .toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // Returns false for null or any other type. The source lists must hold equal elements in
        // the same order.
        if (obj instanceof SepmMemPolicy) {
            SepmMemPolicy sepmMemPolicy = (SepmMemPolicy) obj;
            return new EqualsBuilder()
            .append(enabled, sepmMemPolicy.getEnabled())
            .append(name, sepmMemPolicy.getName())
            .append(desc, sepmMemPolicy.getDesc())
            .append(configuration, sepmMemPolicy.getConfiguration())
            .append(lockedOptions, sepmMemPolicy.getLockedOptions())
            .append(sources, sepmMemPolicy.getSources())
            .isEquals();
        }
        return false;
    }

    @Override
    public String toString() {
        // The output starts with "MemPolicy [" rather than the class name, so log searches need
        // that prefix.
        return "MemPolicy [enabled=" + getEnabled() + ", name=" + getName() + ", desc=" + getDesc() + ", configuration="
                + getConfiguration() + ", lockedOptions=" + getLockedOptions() + ", sources=" + getSources() + "]";
    }

}
