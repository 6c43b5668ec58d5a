/*
 * Holds a memory policy as shared attributes and a list of MemFeature entries under the
 * "attributes" and "features" JSON keys. Unknown keys are skipped, and null fields are left out
 * when serialized. Like the sibling cloud policy classes, it defines no equals or hashCode, so
 * instances compare by identity.
 */
package com.lanretro.platform.bridge.policy.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CloudMemPolicy {

    @JsonProperty("attributes")
    private Attributes attributes;

    @JsonProperty("features")
    private List<MemFeature> features;

	public Attributes getAttributes() {
		return attributes;
	}

	public void setAttributes(Attributes attributes) {
		this.attributes = attributes;
	}

	public List<MemFeature> getFeatures() {
		return features;
	}

	public void setFeatures(List<MemFeature> features) {
		this.features = features;
	}

	/**
	 * Renders the attributes and then the feature list, each through its own toString.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("CloudHidPolicy [attributes=");
		builder.append(getAttributes());
		builder.append(", features=");
		builder.append(getFeatures());
		builder.append("]");
		return builder.toString();
    }

}
