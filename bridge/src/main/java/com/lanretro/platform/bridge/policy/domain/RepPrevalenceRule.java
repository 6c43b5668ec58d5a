/*
 * Holds a nullable switch and a band string, nested in HidConfiguration under the
 * "rep_prevalence_rule" key.
 */
package com.lanretro.platform.bridge.policy.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The POJO for rep attribute prevalence band.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RepPrevalenceRule {

  /**
   * A boxed Boolean: null means absent and is left out of the output, unlike false.
   */
  @JsonProperty("enabled")
  private Boolean enabled;
  /**
   * Stored as free text with no check against any set of values, and dropped on writing when null.
   */
  @JsonProperty("rep_prevalence_band")
  private String repPrevalenceBand;

  public Boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(Boolean enabled) {
    this.enabled = enabled;
  }

  public String getRepPrevalenceBand() {
    return repPrevalenceBand;
  }

  public void setRepPrevalenceBand(String repPrevalenceBand) {
    this.repPrevalenceBand = repPrevalenceBand;
  }

  @Override
  public String toString() {
    return "RepPrevalenceRule [enabled=" + getEnabled() + ", repPrevalenceBand="
        + getRepPrevalenceBand() + "]";
  }
}
