/*
 * Uses the same attributes-plus-features shape as the other cloud policy classes, typed for
 * external communication settings features. Jackson binds "attributes" and "features", skips
 * unknown keys, and leaves null fields out when writing. Nothing checks the list, so it may be
 * null, empty or hold duplicates exactly as received.
 */
package com.lanretro.platform.bridge.policy.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CloudExternalCommunicationSettings {

    @JsonProperty("attributes")
    private Attributes attributes;

    @JsonProperty("features")
    private List<ExternalCommunicationSettingsFeature> features;

	public Attributes getAttributes() {
		return attributes;
	}

	public void setAttributes(Attributes attributes) {
		this.attributes = attributes;
	}

	public List<ExternalCommunicationSettingsFeature> getFeatures() {
		return features;
	}

	public void setFeatures(List<ExternalCommunicationSettingsFeature> features) {
		this.features = features;
	}

	/**
	 * The output starts with the class name, so a log line shows which policy type it came from.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("CloudExternalCommunicationSettings [attributes=");
		builder.append(getAttributes());
		builder.append(", features=");
		builder.append(getFeatures());
		builder.append("]");
		return builder.toString();
	}

}
