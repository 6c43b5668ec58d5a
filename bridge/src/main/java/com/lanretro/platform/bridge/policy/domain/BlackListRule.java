/*
 * One blacklist entry made of a process file, an action string and a rule state, bound to JSON by
 * Jackson. Nulls are left out on output, and unknown keys are ignored on input. equals and
 * hashCode both cover all three fields, so two rules that differ only in action are distinct
 * entries.
 */
package com.lanretro.platform.bridge.policy.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class BlackListRule  {

	@JsonProperty("processfile")
    private ProcessFile processfile;

    @JsonProperty("action")
    private String action;

	@JsonProperty("rulestate")
	private RuleState rulestate;

	public ProcessFile getProcessfile() {
		return processfile;
	}

	public void setProcessfile(ProcessFile processfile) {
		this.processfile = processfile;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public RuleState getRulestate() {
		return rulestate;
	}

	public void setRulestate(RuleState rulestate) {
		this.rulestate = rulestate;
	}

	/**
	 * Appends the fields in a different order than equals does. The result stays consistent with
	 * equals because both cover the same three fields.
	 */
	@Override
    public int hashCode() {
        return new HashCodeBuilder(19, 29)
			.append(getProcessfile())
			.append(getRulestate())
			.append(getAction())
			.toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // An argument that is not a BlackListRule, including null, falls through to false.
        if (obj instanceof BlackListRule){
            BlackListRule other = (BlackListRule)obj;
            // The action is compared with String.equals, so "Block" and "block" count as
            // different.
            return new EqualsBuilder()
                    .append(processfile, other.getProcessfile())
                    .append(rulestate, other.getRulestate())
					.append(action, other.getAction())
                    .isEquals();
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("BlackListRule [processfile=");
        builder.append(getProcessfile());
		builder.append(", rulestate=");
		builder.append(getRulestate());
		builder.append(", action=");
		builder.append(getAction());
		builder.append("]");

		return builder.toString();
    }
}
