/*
 * Holds one file rule as read from or written to JSON: a path variable, a path, a nested
 * RuleState, and two nullable flags under the keys "securityrisk" and "SONAR". Equality and
 * hashing cover all five values, and the nested rule state is compared through RuleState's own
 * equals and hashCode. As a result, rules parsed from identical JSON compare equal and can be
 * found in hash-based sets and maps. Null fields are omitted on writing.
 */
package com.lanretro.platform.bridge.policy.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Defines a Bridge entity for SEDR file rules
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileRule {

  @JsonProperty("pathvariable")
  private String pathvariable;
  @JsonProperty("path")
  private String path;
  @JsonProperty("rulestate")
  private RuleState rulestate;
  /**
   * A boxed Boolean keeps three states: null (absent, and omitted on writing), true and false. In
   * equals, null and false count as different.
   */
  @JsonProperty("securityrisk")
  private Boolean securityRisk;
  @JsonProperty("SONAR")
  private Boolean sonar;

  public FileRule() {
  }

  /**
   * @return pathvariable
   */
  public String getPathvariable() {
    return pathvariable;
  }

  /**
   * @param pathvariable String
   */
  public void setPathvariable(String pathvariable) {
    this.pathvariable = pathvariable;
  }

  /**
   * @return path
   */
  public String getPath() {
    return path;
  }

  /**
   * @param path String
   */
  public void setPath(String path) {
    this.path = path;
  }

  /**
   * @return RuleState
   */
  public RuleState getRulestate() {
    return rulestate;
  }

  /**
   * @param rulestate RuleState
   */
  public void setRulestate(RuleState rulestate) {
    this.rulestate = rulestate;
  }

  /**
   * @return securityRisk
   */
  public Boolean getSecurityRisk() {
    return securityRisk;
  }

  /**
   * @param securityRisk Boolean
   */
  public void setSecurityRisk(Boolean securityRisk) {
    this.securityRisk = securityRisk;
  }

  /**
   * @return sonar
   */
  public Boolean getSonar() {
    return sonar;
  }

  /**
   * @param sonar Boolean
   */
  public void setSonar(Boolean sonar) {
    this.sonar = sonar;
  }

  @Override
  public int hashCode() {
    // Builds the hash from the same five values, in the same order, that equals compares, which
    // keeps equal rules on equal hash codes. The two seeds must be odd for HashCodeBuilder.
    return new HashCodeBuilder(19, 29).append(getPathvariable()).append(getPath())
        .append(getRulestate()).append(getSecurityRisk()).append(getSonar()).toHashCode();
  }

  @Override
  public boolean equals(Object obj) {
    // A null argument or an object of any other type fails the instanceof test and yields false.
    if (obj instanceof FileRule) {
      FileRule fileRule = (FileRule) obj;
      return new EqualsBuilder().append(pathvariable, fileRule.getPathvariable())
          .append(path, fileRule.getPath()).append(rulestate, fileRule.getRulestate())
          .append(securityRisk, fileRule.getSecurityRisk()).append(sonar, fileRule.getSonar()).isEquals();
    }
    return false;
  }

  @Override
  public String toString() {
    return "FileRule [pathvariable=" + getPathvariable() + ", path=" + getPath() + ", rulestate="
        + getRulestate() + ", securityrisk=" + getSecurityRisk() + ", sonar=" + getSonar() + "]";
  }
}
