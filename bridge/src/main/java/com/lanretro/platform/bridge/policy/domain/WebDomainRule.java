/*
 * Pairs one web domain string with a RuleState, mapped to JSON by Jackson under the keys domain
 * and rulestate. Null fields are skipped on output and unknown keys ignored on input; equals and
 * hashCode use both fields in the same order.
 */
package com.lanretro.platform.bridge.policy.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Sepm Exception policy webdomain rule mapper class.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class WebDomainRule{

    /**
     * The domain
     */
    @JsonProperty("domain")
    private String domain;
    /**
     * The rule state object
     */
    @JsonProperty("rulestate")
    private RuleState rulestate;
    
    /**
     * Fetches the domain.
     * @return
     */
    public String getDomain() {
        return domain;
    }
    
    /**
     * Configures the domain.
     * @param domain
     */
    public void setDomain(String domain) {
        this.domain = domain;
    }
    
    /**
     * Fetches the rulestate object.
     * @return
     */
    public RuleState getRulestate() {
        return rulestate;
    }
    
    /**
     * Configures the rulestate object
     * @param rulestate
     */
    public void setRulestate(RuleState rulestate) {
        this.rulestate = rulestate;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(19, 29)
        .append(getDomain())
        .append(getRulestate())
        .toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof is false for null and for other types, so those return false. A match also
        // depends on RuleState's own equals, which decides when two rule states count as the same.
        if (obj instanceof WebDomainRule) {
            WebDomainRule webDomainRule = (WebDomainRule) obj;
            return new EqualsBuilder()
            .append(domain, webDomainRule.getDomain())
            .append(rulestate, webDomainRule.getRulestate())
            .isEquals();
        }
        return false;
    }

    @Override
    public String toString() {
        // The rule state part prints through RuleState's toString, or as null when unset.
        return "WebDomainRule [domain=" + getDomain() + ", rulestate=" + getRulestate() + "]";
    }
}
