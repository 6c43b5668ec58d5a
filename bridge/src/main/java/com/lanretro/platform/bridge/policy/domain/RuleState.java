/*
 * Holds whether a rule is enabled and the source of that state. It is compared by value, so
 * FileRule, which embeds it, can compare and hash rules by content.
 */
package com.lanretro.platform.bridge.policy.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Defines a Bridge entity for SEDR rule state
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RuleState {

  /**
   * A primitive boolean, so a missing "enabled" key reads as false, and the key is always written,
   * even under NON_NULL.
   */
  @JsonProperty("enabled")
  private boolean enabled;
  @JsonProperty("source")
  private String source;

  public RuleState() {
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * @return source
   */
  public String getSource() {
    return source;
  }

  /**
   * @param source String
   */
  public void setSource(String source) {
    this.source = source;
  }

  @Override
  public int hashCode() {
    return new HashCodeBuilder(19, 29).append(isEnabled()).append(getSource()).toHashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof RuleState) {
      RuleState ruleState = (RuleState) obj;
      // A null or foreign argument returns false. For source, null matches only null.
      return new EqualsBuilder().append(enabled, ruleState.isEnabled())
          .append(source, ruleState.getSource()).isEquals();
    }
    return false;
  }

  @Override
  public String toString() {
    return "RuleState [enabled=" + isEnabled() + ", source=" + getSource() + "]";
  }
}
