/*
 * Top-level blacklist policy document made of shared attributes and a list of blacklist features.
 * Jackson reads them from "attributes" and "features", ignores unknown keys, and omits null fields
 * when writing. The getters return the stored references, so callers edit the policy in place.
 */
package com.lanretro.platform.bridge.policy.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CloudBlackListPolicy {

    @JsonProperty("attributes")
    private Attributes attributes;

    @JsonProperty("features")
    private List<BlackListFeature> features;

	public Attributes getAttributes() {
		return attributes;
	}

	public void setAttributes(Attributes attributes) {
		this.attributes = attributes;
	}

	public List<BlackListFeature> getFeatures() {
		return features;
	}

	public void setFeatures(List<BlackListFeature> features) {
		this.features = features;
	}

	/**
	 * Concatenates both fields' own toString output, and a missing field prints as "null".
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("CloudBlackListPolicy [attributes=");
		builder.append(getAttributes());
		builder.append(", features=");
		builder.append(getFeatures());
		builder.append("]");
		return builder.toString();
	}


}
