/*
 * Describes one application exception as a process file plus a rule state, bound to JSON by
 * Jackson. Null fields are left out when writing, and unknown keys are ignored when reading.
 * equals and hashCode compare both fields by value, so rules can be matched or deduplicated in
 * collections.
 */
package com.lanretro.platform.bridge.policy.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ApplicationRule{
    
    @JsonProperty("processfile")
    private ProcessFile processfile;

    @JsonProperty("rulestate")
    private RuleState rulestate;

    public ProcessFile getProcessfile() {
        return processfile;
    }

    public void setProcessfile(ProcessFile processfile) {
        this.processfile = processfile;
    }

    public RuleState getRulestate() {
        return rulestate;
    }

    public void setRulestate(RuleState rulestate) {
        this.rulestate = rulestate;
    }

    /**
     * Combines the two fields with Commons Lang's HashCodeBuilder, using 19 as the seed and 29 as
     * the multiplier. It covers the same fields as equals, so equal rules always hash alike.
     */
    @Override
    public int hashCode(){
        return new HashCodeBuilder(19, 29)
		.append(getProcessfile())
		.append(getRulestate())
		.toHashCode();
    }

    @Override
    public boolean equals(Object obj){
        // instanceof is false for null, so equals(null) returns false; an instance of a subclass
        // also passes this check.
        if (obj instanceof ApplicationRule){
            ApplicationRule other = (ApplicationRule)obj;
	    	// Compares field by field using each field's own equals, and two nulls count as equal.
	    	return new EqualsBuilder()
	    	.append(processfile, other.getProcessfile())
	    	.append(rulestate, other.getRulestate())
	    	.isEquals();
        }
        return false;
    }

    @Override
    public String toString(){
        StringBuilder builder = new StringBuilder();
        builder.append("ApplicationRule [processfile=");
        builder.append(getProcessfile());
        builder.append(", rulestate=");
        builder.append(getRulestate());
        builder.append("]");
        return builder.toString();
    }
}
