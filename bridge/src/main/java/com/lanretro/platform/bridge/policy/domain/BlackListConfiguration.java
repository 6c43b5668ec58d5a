/*
 * Wraps the list of blacklist rules read from the "blacklistrules" JSON key, and the list is left
 * out of the output when null. The getter hands back the stored list itself, so changes made
 * through it change this configuration.
 */
package com.lanretro.platform.bridge.policy.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class BlackListConfiguration {

    @JsonProperty("blacklistrules")
    private ArrayList<BlackListRule> blacklistrules;

	public ArrayList<BlackListRule> getBlacklistrules() {
		return blacklistrules;
	}

	public void setBlacklistrules(ArrayList<BlackListRule> blacklistrules) {
		this.blacklistrules = blacklistrules;
	}

	/**
	 * Appends the list, whose own toString prints each rule's toString in order.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("BlackListConfiguration [blacklistrules=");
		builder.append(getBlacklistrules());
		builder.append("]");
		return builder.toString();
	}


}
