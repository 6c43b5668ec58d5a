/*
 * Holds a nullable switch and a day count, nested in HidConfiguration under the
 * "rep_discovered_rule" key.
 */
package com.lanretro.platform.bridge.policy.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The POJO for rep attribute discovered days.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RepDiscoveredRule {

  @JsonProperty("enabled")
  private Boolean enabled;
  /**
   * A boxed Integer, so an absent count stays null and is omitted on writing instead of being
   * written as 0. No range is checked when it is set.
   */
  @JsonProperty("rep_discovered_days")
  private Integer repDiscoveredDays;

  public Boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(Boolean enabled) {
    this.enabled = enabled;
  }

  public Integer getRepDiscoveredDays() {
    return repDiscoveredDays;
  }

  public void setRepDiscoveredDays(Integer repDiscoveredDays) {
    this.repDiscoveredDays = repDiscoveredDays;
  }

  @Override
  public String toString() {
    return "RepDiscoveredRule [enabled=" + getEnabled() + ", repDiscoveredDays="
        + getRepDiscoveredDays() + "]";
  }
}
