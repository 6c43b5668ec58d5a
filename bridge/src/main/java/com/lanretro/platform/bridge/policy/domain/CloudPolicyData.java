/*
 * Generic form of the attributes-plus-features policy shape, where each feature is a Feature<T>
 * and T is the payload type. Because of type erasure, Jackson can bind T to a concrete class only
 * when the caller supplies the full generic type, for example through a TypeReference. Unknown
 * keys are ignored. There is no @JsonInclude here, so null fields follow the mapper's default
 * inclusion.
 */
package com.lanretro.platform.bridge.policy.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CloudPolicyData<T> {

    @JsonProperty("attributes")
    private Attributes attributes;

    @JsonProperty("features")
    private List<Feature<T>> features;

	public Attributes getAttributes() {
		return attributes;
	}

	public void setAttributes(Attributes attributes) {
		this.attributes = attributes;
	}

	public List<Feature<T>> getFeatures() {
		return features;
    }
    
	public void setFeatures(List<Feature<T>> features) {
		this.features = features;
	}

	/**
	 * The result carries no class name and is padded with a space on each side; for example, an
	 * empty instance gives " [attributes=null, features=null] ".
	 */
	@Override
	public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(" [attributes=");
        builder.append(getAttributes());
        builder.append(", features=");
        builder.append(getFeatures());
        builder.append("] ");
		return builder.toString();
    }

}
