/*
 * Jackson model of one command. The concrete class of data is chosen by the sibling name property:
 * names registered in JsonSubTypes map to their subclass, and any other name falls back to
 * CloudCommandData. Because the type id is visible, the name is also kept in the name field.
 * Unknown properties are ignored on read and null fields are left out on write.
 */
package com.lanretro.platform.bridge.command.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * One command as the cloud lists it for the hub. The type of data follows the command's name;
 * names without their own data type (the license commands, UNENROLL_HUB, FN_SUBMISSION) use
 * CloudCommandData.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CloudCommandObject {

	@JsonProperty("id")
	private String id;
	@JsonProperty("name")
	private String name;
	@JsonProperty("state")
	private String state;
	@JsonProperty("signed_payload")
	private String signedPayload;
	@JsonProperty("certificate")
	private String certificate;
	/**
	 * EXTERNAL_PROPERTY reads the type id from name beside data rather than from inside data. For
	 * example, name "ANALYZE" with data {"payload":"..."} yields an AnalyzeCommandData, while an
	 * unregistered name yields a plain CloudCommandData.
	 */
	@JsonProperty("data")
	@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXTERNAL_PROPERTY, property = "name",
			visible = true, defaultImpl = CloudCommandData.class)
	@JsonSubTypes({
		@JsonSubTypes.Type(value = AnalyzeCommandData.class, name = "ANALYZE"),
		@JsonSubTypes.Type(value = LocationMigrationCommandData.class, name = "SEPM_LOCATION_MIGRATION"),
		@JsonSubTypes.Type(value = PolicyMigrationCommandData.class, name = "SEPM_POLICY_MIGRATION"),
		@JsonSubTypes.Type(value = CloudModeCommandData.class, name = "CLOUD_MODE")
	})
	private CloudCommandData data;

	public String getId() { return id; }
	public void setId(String id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getState() { return state; }
	public void setState(String state) { this.state = state; }
	public String getSignedPayload() { return signedPayload; }
	public void setSignedPayload(String signedPayload) { this.signedPayload = signedPayload; }
	public String getCertificate() { return certificate; }
	public void setCertificate(String certificate) { this.certificate = certificate; }
	public CloudCommandData getData() { return data; }
	public void setData(CloudCommandData data) { this.data = data; }

	@Override
	public String toString() {
		// The text leaves out signedPayload and certificate; data prints through its own toString.
		return "CloudCommandObject{id=" + id + ", name=" + name + ", state=" + state + ", data=" + data + "}";
	}
}
