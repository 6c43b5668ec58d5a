/*
 * Holds one cloud policy feature as its properties and a configuration whose type is fixed by each
 * subclass, so Jackson binds the configuration to a concrete class; null members are left out when
 * written.
 */
package com.lanretro.platform.bridge.policy.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One feature of a cloud policy: its properties plus the feature's own configuration.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Feature<T> {

    @JsonProperty("properties")
    private Properties properties;
    /**
     * Read through a subclass, T resolves to that subclass's configuration type; read through raw
     * Feature, a JSON object here would come back as a generic map.
     */
    @JsonProperty("configuration")
    private T configuration;

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    public T getConfiguration() {
        return configuration;
    }

    public void setConfiguration(T configuration) {
        this.configuration = configuration;
    }

    @Override
    public String toString() {
        return "Feature [properties=" + getProperties() + ", configuration=" + getConfiguration() + "]";
    }
}
