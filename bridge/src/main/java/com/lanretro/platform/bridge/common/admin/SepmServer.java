/*
 * A JSON-mapped server record that pairs an id with a nested directory server integration config.
 * Jackson fills both fields from the "id" and "directory_server_integration" keys and skips any
 * other keys.
 */
package com.lanretro.platform.bridge.common.admin;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SepmServer {

    @JsonProperty("id")
    private String id;

    @JsonProperty("directory_server_integration")
    private SepmDirectoryServerIntegrationConfig sepmDirectoryServerIntegrationConfig;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public SepmDirectoryServerIntegrationConfig getSepmDirectoryServerIntegrationConfig() {
        return sepmDirectoryServerIntegrationConfig;
    }

    public void setSepmDirectoryServerIntegrationConfig(
            SepmDirectoryServerIntegrationConfig sepmDirectoryServerIntegrationConfig) {
        this.sepmDirectoryServerIntegrationConfig = sepmDirectoryServerIntegrationConfig;
    }

    /**
     * Builds a debug string that embeds the nested config's own toString, or "null" when no config
     * was set.
     */
    @Override
	public String toString() {
		return "SepmServer [id=" + id + ", sepmDirectoryServerIntegrationConfig=" + sepmDirectoryServerIntegrationConfig
				+ "]";
	}
}
