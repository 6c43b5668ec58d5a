/*
 * Maps memory protection settings JSON onto Java: five nullable switches plus three lists of rule
 * elements. The "globaltechniqueoverrides" list holds PepThreatRuleElement entries directly. The
 * "defaultruleoverrides" and "customrules" lists hold PepExceptionElement entries, each of which
 * nests its own list of PepThreatRuleElement. Null switches are left out on writing, and the lists
 * start empty rather than null.
 */
package com.lanretro.platform.bridge.policy.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines a Bridge entity for basic mem settings
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class MemConfiguration {

  @JsonProperty("enabled")
  private Boolean enabled;

  @JsonProperty("enableadvanced")
  private Boolean enableAdvanced;

  /**
   * The Java name differs from the JSON key "enablejavaprotection"; the key is what appears on the
   * wire.
   */
  @JsonProperty("enablejavaprotection")
  private Boolean javaSecurityManagerProtectionEnable;

  @JsonProperty("disabledefaultrules")
  private Boolean disableDefaultRules;

  @JsonProperty("globalauditmodeoverride")
  private Boolean globalAuditModeOverride;

  /**
   * Starts as an empty list, so a new object, or JSON without this key, gives an empty list
   * instead of null. NON_NULL does not skip empty lists, so it is still written as an empty array.
   * The getter returns this live list, so adding to it changes this object.
   */
  @JsonProperty("globaltechniqueoverrides")
  private List<PepThreatRuleElement> pepThreatRuleList = new ArrayList<>();

  /**
   * This list and customRuleList share the same element type. Only the JSON key tells default-rule
   * overrides apart from custom rules, so swapping the two setters would silently swap their
   * meaning on the wire.
   */
  @JsonProperty("defaultruleoverrides")
  private List<PepExceptionElement> pepExceptionList = new ArrayList<>();

  @JsonProperty("customrules")
  private List<PepExceptionElement> customRuleList = new ArrayList<>();

  public MemConfiguration() {
  }

  public Boolean getEnabled() {
    return enabled;
  }

  /**
   * The parameter is named enableBasic but is stored into enabled, the value written under the
   * "enabled" key.
   */
  public void setEnabled(Boolean enableBasic) {
    this.enabled = enableBasic;
  }

  public Boolean getEnableAdvanced() {
    return enableAdvanced;
  }

  public void setEnableAdvanced(Boolean enableAdvanced) {
    this.enableAdvanced = enableAdvanced;
  }

  public Boolean getJavaSecurityManagerProtectionEnable() {
    return javaSecurityManagerProtectionEnable;
  }

  public void setJavaSecurityManagerProtectionEnable(Boolean javaSecurityManagerProtectionEnable) {
    this.javaSecurityManagerProtectionEnable = javaSecurityManagerProtectionEnable;
  }

  public Boolean getDisableDefaultRules() {
    return disableDefaultRules;
  }

  public void setDisableDefaultRules(Boolean disableDefaultRules) {
    this.disableDefaultRules = disableDefaultRules;
  }

  public Boolean getGlobalAuditModeOverride() {
    return globalAuditModeOverride;
  }

  public void setGlobalAuditModeOverride(Boolean globalAuditModeOverride) {
    this.globalAuditModeOverride = globalAuditModeOverride;
  }

  public List<PepThreatRuleElement> getPepThreatRuleList() {
    return pepThreatRuleList;
  }

  public void setPepThreatRuleList(List<PepThreatRuleElement> pepThreatRuleList) {
    this.pepThreatRuleList = pepThreatRuleList;
  }

  public List<PepExceptionElement> getPepExceptionList() {
    return pepExceptionList;
  }

  public void setPepExceptionList(List<PepExceptionElement> pepExceptionList) {
    this.pepExceptionList = pepExceptionList;
  }

  public List<PepExceptionElement> getCustomRuleList() {
    return customRuleList;
  }

  public void setCustomRuleList(List<PepExceptionElement> customRuleList) {
    this.customRuleList = customRuleList;
  }

  @Override
  public String toString() {
    // Each list is printed through its elements' own toString methods, so nested technique
    // overrides appear in full.
    return "MemConfiguration [enabled=" + getEnabled() + ", enableAdvanced=" + getEnableAdvanced()
        + ", javaSecurityManagerProtectionEnable=" + getJavaSecurityManagerProtectionEnable()
        + ", disableDefaultRules=" + getDisableDefaultRules() + ", globalAuditModeOverride="
        + getGlobalAuditModeOverride() + ", pepThreatRuleList=" + getPepThreatRuleList()
        + ", pepExceptionList=" + getPepExceptionList() + ", customRuleList=" + getCustomRuleList()
        + "]";
  }

}
