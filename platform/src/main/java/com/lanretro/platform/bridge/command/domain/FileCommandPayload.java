/*
 * Holds the JSON fields of a file command as four plain strings: command id, search location, file
 * path and SHA-256 value. Matching accessors read and set them, and toString prints all four
 * together. Unknown JSON keys are skipped instead of aborting deserialization.
 */
package com.lanretro.platform.bridge.command.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FileCommandPayload {
	
	/**
	 * The JSON keys differ from the field names, so a field can be renamed without changing the
	 * wire format. Editing an annotation value, though, breaks binding of incoming payloads.
	 */
	@JsonProperty("command_uid")
	private String commandId;
	@JsonProperty("search_location")
	private String searchLocation;
    @JsonProperty("filepath")
	private String filePath;
    @JsonProperty("sha256")
	private String sha256;

	public String getCommandId() {
		return commandId;
	}
	public void setCommandId(String commandId) {
		this.commandId = commandId;
	}
	public String getSearchLocation() {
		return searchLocation;
	}
	public void setSearchLocation(String searchLocation) {
		this.searchLocation = searchLocation;
	}
	public String getFilePath() {
		return filePath;
	}
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public String getSha256() {
        return sha256;
    }
    public void setSha256(String sha256) {
        this.sha256 = sha256;
    }

    /**
     * Every field is printed, including the hash, and this text also appears inside
     * AnalyzeCommandPayload's toString.
     */
    @Override
    public String toString() {
        return "FileCommandPayload [commandId=" + commandId + ", searchLocation=" + searchLocation
                + ", filePath=" + filePath + ", sha256=" + sha256 + "]";
    }
}
