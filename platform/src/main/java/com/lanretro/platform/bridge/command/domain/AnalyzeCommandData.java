/*
 * Command data for ANALYZE. It adds a payload string to the inherited targets text, and Jackson
 * binds it under "payload". toString prints the targets followed by the payload.
 */
package com.lanretro.platform.bridge.command.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The data of a ANALYZE command: its payload is JSON text.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AnalyzeCommandData extends CloudCommandData {

	@JsonProperty("payload")
	private String payload;

	public String getPayload() { return payload; }
	public void setPayload(String payload) { this.payload = payload; }

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{targets=" + getTargets() + ", payload=" + payload + "}";
	}
}
