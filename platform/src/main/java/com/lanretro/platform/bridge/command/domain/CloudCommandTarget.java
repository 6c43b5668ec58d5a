package com.lanretro.platform.bridge.command.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lanretro.platform.bridge.common.domain.Sources;

/**
 * Null fields are left out when this is serialized, and unknown keys are ignored when it is read.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CloudCommandTarget {

	@JsonProperty("id")
	private String id;
	/**
	 * The JSON key is "target_type", not "type".
	 */
	@JsonProperty("target_type")
	private String type;
	@JsonProperty("source_info")
	private Sources sourceInfo;
	
	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}
	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}
	/**
	 * @param type the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}
	
	/**
	 * @return the sourceInfo
	 */
	public Sources getSourceInfo() {
		return sourceInfo;
	}
	/**
	 * @param sourceInfo the sourceInfo to set
	 */
	public void setSourceInfo(Sources sourceInfo) {
		this.sourceInfo = sourceInfo;
	}
	@Override
	public String toString() {
		return "CloudCommandTarget [id=" + id + ", type=" + type + ", sourceInfo=" + sourceInfo + "]";
	}

	/**
	 * Jackson builds the object through this no-argument constructor and then sets each property.
	 */
	public CloudCommandTarget() {
	}
}
