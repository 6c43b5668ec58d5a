/*
 * Holds one nullable flag, read from the JSON key "enabled" into the Java field enableBasic, with
 * unknown keys skipped.
 */
package com.lanretro.platform.bridge.policy.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Defines a Bridge entity for basic mem settings
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MemLockedOptions {

  @JsonProperty("enabled")
  private Boolean enableBasic;

  public MemLockedOptions() {
  }

  public Boolean getEnableBasic() {
    return enableBasic;
  }

  public void setEnableBasic(Boolean enableBasic) {
    this.enableBasic = enableBasic;
  }

}
