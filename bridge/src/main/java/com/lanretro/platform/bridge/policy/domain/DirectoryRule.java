/*
 * Describes one directory exception as a path variable, a directory string, a recursive flag and a
 * rule state, bound to JSON by Jackson. Null object fields are dropped on output, and unknown keys
 * are ignored on input. equals and hashCode cover all four fields, so the same directory with
 * recursive set to true and to false counts as two distinct rules.
 */
package com.lanretro.platform.bridge.policy.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DirectoryRule {
    
    @JsonProperty("pathvariable")
    private String pathvariable;

	@JsonProperty("directory")
    private String directory;

    /**
     * This is a primitive boolean, so it is false when the key is absent. It is always written
     * out, because NON_NULL never drops a primitive.
     */
    @JsonProperty("recursive")
    private boolean recursive;
    
    @JsonProperty("rulestate")
    private RuleState rulestate;

    public String getPathvariable() {
        return pathvariable;
    }

    public void setPathvariable(String pathvariable) {
        this.pathvariable = pathvariable;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    public boolean isRecursive() {
        return recursive;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    public RuleState getRulestate() {
        return rulestate;
    }

    public void setRulestate(RuleState rulestate) {
        this.rulestate = rulestate;
    }

    /**
     * Hashes the four fields that equals compares, seeded with 19 and 29. The boolean adds one
     * fixed value for true and another for false.
     */
    @Override
    public int hashCode(){
        return new HashCodeBuilder(19, 29)
		.append(getPathvariable())
		.append(getDirectory())
		.append(getRulestate())
		.append(isRecursive())
		.toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof DirectoryRule){
            DirectoryRule other = (DirectoryRule)obj;
	    	// The strings compare case-sensitively, so directories that differ only in letter case
	    	// or a trailing separator do not match.
	    	return new EqualsBuilder()
	    	.append(pathvariable, other.getPathvariable())
	    	.append(directory, other.getDirectory())
	    	.append(rulestate, other.getRulestate())
	    	.append(recursive, other.isRecursive())
	    	.isEquals();
        }
        return false;
    }

    /**
     * Prints recursive last, as "true" or "false".
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("DirectoryRule [pathvariable=");
        builder.append(getPathvariable());
        builder.append(", directory=");
        builder.append(getDirectory());
        builder.append(", rulestate=");
        builder.append(getRulestate());
        builder.append(", recursive=");
        builder.append(isRecursive());
        builder.append("]");
        return builder.toString();
    }

}
