/*
 * Holds HID settings read from JSON, with the two reputation rules nested as RepPrevalenceRule and
 * RepDiscoveredRule objects under their own keys. All values are boxed, so any setting absent from
 * the input stays null and is left out on writing. Output therefore carries only the settings that
 * were set.
 */
package com.lanretro.platform.bridge.policy.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The POJO for HID configurations.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class HidConfiguration {

  @JsonProperty("enabled")
  private Boolean enabled;
  /**
   * The JSON key "suspicious_risk_id_limit" maps to the shorter Java name riskLimit, and
   * "risk_id_level" maps to riskLevel. The key, not the field name, is what appears on the wire.
   */
  @JsonProperty("suspicious_risk_id_limit")
  private Integer riskLimit;
  @JsonProperty("risk_id_level")
  private Integer riskLevel;
  @JsonProperty("trust_intranet")
  private Boolean trustIntranet;
  @JsonProperty("audit")
  private Boolean audit;
  /**
   * Nested objects are read and written through their own classes, so their fields follow those
   * classes' annotations. A null nested rule is omitted here like any other null setting.
   */
  @JsonProperty("rep_prevalence_rule")
  private RepPrevalenceRule repPrevalenceRule;
  @JsonProperty("rep_discovered_rule")
  private RepDiscoveredRule repDiscoveredRule;

  public void setTrustIntranet(Boolean isTrusted) {
    this.trustIntranet = isTrusted;
  }

  public Boolean getTrustIntranet() {
    return trustIntranet;
  }

  public void setEnabled(Boolean enabled) {
    this.enabled = enabled;
  }

  public Boolean getEnabled() {
    return enabled;
  }

  public void setAudit(Boolean audit) {
    this.audit = audit;
  }

  public Boolean getAudit() {
    return audit;
  }

  public Integer getRiskLimit() {
    return riskLimit;
  }

  public void setRiskLimit(Integer riskLimit) {
    this.riskLimit = riskLimit;
  }

  public Integer getRiskLevel() {
    return riskLevel;
  }

  public void setRiskLevel(Integer riskLevel) {
    this.riskLevel = riskLevel;
  }

  public RepPrevalenceRule getRepPrevalenceRule() {
    return repPrevalenceRule;
  }

  public void setRepPrevalenceRule(RepPrevalenceRule repPrevalenceRule) {
    this.repPrevalenceRule = repPrevalenceRule;
  }

  public RepDiscoveredRule getRepDiscoveredRule() {
    return repDiscoveredRule;
  }

  public void setRepDiscoveredRule(RepDiscoveredRule repDiscoveredRule) {
    this.repDiscoveredRule = repDiscoveredRule;
  }

  @Override
  public String toString() {
    // Each nested rule is rendered through its own toString, so its text appears inline inside
    // this one.
    return "HidConfiguration [enabled=" + getEnabled() + ", riskLimit=" + getRiskLimit()
        + ", riskLevel=" + getRiskLevel() + ", trustIntranet=" + getTrustIntranet()
        + ", repPrevalenceRule=" + getRepPrevalenceRule() + ", repDiscoveredRule="
        + getRepDiscoveredRule() + "]";
  }
}
