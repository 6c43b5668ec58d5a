/*
 * Base command data that holds the targets as raw text. Unknown JSON properties are ignored on
 * read and null fields are left out on write. toString starts with the runtime class's simple
 * name, so subclasses that reuse the pattern name themselves.
 */
package com.lanretro.platform.bridge.command.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A command's data: targets is escaped JSON text of a CloudCommandTarget list.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CloudCommandData {

	@JsonProperty("targets")
	private String targets;

	public String getTargets() { return targets; }
	public void setTargets(String targets) { this.targets = targets; }

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{targets=" + targets + "}";
	}
}
