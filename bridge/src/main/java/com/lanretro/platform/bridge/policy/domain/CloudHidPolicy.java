/*
 * Holds an HID policy as shared attributes and a list of HID features, bound by Jackson to
 * "attributes" and "features". Unknown keys are ignored and nulls are omitted on output. The class
 * defines no equals or hashCode, so two instances compare by identity.
 */
package com.lanretro.platform.bridge.policy.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CloudHidPolicy {

    @JsonProperty("attributes")
    private Attributes attributes;

    @JsonProperty("features")
    private List<HidFeature> features;

	public Attributes getAttributes() {
		return attributes;
	}

	public void setAttributes(Attributes attributes) {
		this.attributes = attributes;
	}

	public List<HidFeature> getFeatures() {
		return features;
	}

	public void setFeatures(List<HidFeature> features) {
		this.features = features;
	}

	/**
	 * Each feature in the list is rendered by its own toString.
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
