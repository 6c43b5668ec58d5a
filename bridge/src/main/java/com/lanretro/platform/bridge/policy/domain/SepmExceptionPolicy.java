package com.lanretro.platform.bridge.policy.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanretro.platform.bridge.common.domain.Sources;

import java.util.ArrayList;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Mapper class of SEPM Exception Policy
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SepmExceptionPolicy {

    /**
     * There is no NON_NULL setting here, so unlike the configuration class, null fields are
     * written out as JSON null. "enabled" is kept as the raw string and never parsed.
     */
    @JsonProperty("enabled")
    private String enabled;
    @JsonProperty("name")
    private String name;
    @JsonProperty("desc")
    private String desc;
    @JsonProperty("configuration")
    private SepmExceptionConfiguration configuration;
    /**
     * The JSON key is all lower case ("lockedoptions") while the Java field is camel case.
     * Renaming the field does not change the wire name.
     */
    @JsonProperty("lockedoptions")
    private ExceptionLockedOptions lockedOptions;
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
     * Fetches the sepm exception policy configuration.
     * @return
     */
    public SepmExceptionConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Configures the exception policy configuration.
     * @param configuration
     */
    public void setConfiguration(SepmExceptionConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Fetches the lock options of exception policy.
     * @return
     */
    public ExceptionLockedOptions getLockedOptions() {
        return lockedOptions;
    }

    /**
     * Configures the lock options of exception policy.
     * @param lockedOptions
     */
    public void setLockedOptions(ExceptionLockedOptions lockedOptions) {
        this.lockedOptions = lockedOptions;
    }

    @Override
    public int hashCode() {
        // The nested configuration, locked options and sources take part in the hash. So this hash
        // is only consistent if those types implement hashCode in line with their equals.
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
        // Returns false for null or any other type. Fields are compared in the same order and set
        // as in hashCode.
        if (obj instanceof SepmExceptionPolicy) {
            SepmExceptionPolicy sepmExPolicy = (SepmExceptionPolicy) obj;
            return new EqualsBuilder()
            .append(enabled, sepmExPolicy.getEnabled())
            .append(name, sepmExPolicy.getName())
            .append(desc, sepmExPolicy.getDesc())
            .append(configuration, sepmExPolicy.getConfiguration())
            .append(lockedOptions, sepmExPolicy.getLockedOptions())
            .append(sources, sepmExPolicy.getSources())
            .isEquals();
        }
        return false;
    }

    @Override
    public String toString() {
        // The nested configuration is printed through its own toString, so the whole rule set ends
        // up in one log line.
        return "SepmExceptionPolicy [enabled=" + getEnabled() + ", name=" + getName() + ", desc=" + getDesc() + ", configuration="
                + getConfiguration() + ", lockedOptions=" + getLockedOptions() + ", sources=" + getSources() + "]";
    }

}
