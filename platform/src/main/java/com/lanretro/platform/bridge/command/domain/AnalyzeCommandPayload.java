/*
 * Wraps one file command taken from JSON. The nested object under the "get_file_command" key
 * becomes a FileCommandPayload, and unknown keys are skipped.
 */
package com.lanretro.platform.bridge.command.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AnalyzeCommandPayload {

    /**
     * Stays null when the key is absent, and toString then prints "filePayload=null" rather than
     * failing.
     */
    @JsonProperty("get_file_command")
	private FileCommandPayload filePayload;

	public FileCommandPayload getFilePayload() {
		return filePayload;
	}

	public void setFilePayload(FileCommandPayload filePayload) {
		this.filePayload = filePayload;
	}

    @Override
    public String toString() {
        return "AnalyzeCommandPayload " +
                "[filePayload=" + filePayload + "]";
    }
}
