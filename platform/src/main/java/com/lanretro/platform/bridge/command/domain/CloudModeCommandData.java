/*
 * Carries the fields of a CLOUD_MODE command on top of those inherited from CloudCommandData.
 * Jackson reads and writes them as JSON, leaving out null fields when writing and ignoring unknown
 * properties when reading.
 */
package com.lanretro.platform.bridge.command.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The data of a CLOUD_MODE command: the cloud customer and domain, and the connect token.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CloudModeCommandData extends CloudCommandData {

	@JsonProperty("customer_id")
	private String customerId;
	@JsonProperty("domain_id")
	private String domainId;
	/**
	 * Serialized under the JSON name connect_token, not ccToken, so renaming the field leaves the
	 * wire format unchanged.
	 */
	@JsonProperty("connect_token")
	private String ccToken;

	public String getCustomerId() { return customerId; }
	public void setCustomerId(String customerId) { this.customerId = customerId; }
	public String getDomainId() { return domainId; }
	public void setDomainId(String domainId) { this.domainId = domainId; }
	public String getCcToken() { return ccToken; }
	public void setCcToken(String ccToken) { this.ccToken = ccToken; }
}
