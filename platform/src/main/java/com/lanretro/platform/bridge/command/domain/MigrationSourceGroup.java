/*
 * Pairs the two group ids from one "groups" array entry, "sepm_group_id" and "epmp_group_id", as
 * strings. Both the location and the policy migration payloads use it.
 */
package com.lanretro.platform.bridge.command.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MigrationSourceGroup {
	
	@JsonProperty("sepm_group_id")
	private String sepmGroupId;
	
	@JsonProperty("epmp_group_id")
	private String epmpGroupId;

	public String getSepmGroupId() {
		return sepmGroupId;
	}

	public void setSepmGroupId(String sepmGroupId) {
		this.sepmGroupId = sepmGroupId;
	}

	public String getEpmpGroupId() {
		return epmpGroupId;
	}

	public void setEpmpGroupId(String epmpGroupId) {
		this.epmpGroupId = epmpGroupId;
	}
}
