/*
 * Maps a JSON feature object with two keys, "configuration" and "properties", onto Java objects.
 * The outer class only holds and hands back the two parts, while the nested configuration class
 * carries the settings themselves as primitive booleans and an int. Because of NON_NULL, a missing
 * configuration or properties part is left out on writing. The primitive settings inside a present
 * configuration can never be null, so they are always written. Unknown JSON keys are skipped on
 * reading at both levels, so extra fields in the input do not make parsing fail.
 */
package com.lanretro.platform.bridge.policy.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExternalCommunicationSettingsFeature {

  /**
   * Stays null when the JSON has no "configuration" key, and is then also dropped from the output
   * on writing.
   */
  @JsonProperty("configuration")
  private ExternalCommunicationSettingsConfiguration configuration;
  @JsonProperty("properties")
  private Properties properties;

  /**
   * @return ExternalCommunicationSettingsConfiguration
   */
  public ExternalCommunicationSettingsConfiguration getConfiguration() {
    return configuration;
  }

  /**
   * @param configuration ExternalCommunicationSettingsConfiguration
   */
  public void setConfiguration(ExternalCommunicationSettingsConfiguration configuration) {
    this.configuration = configuration;
  }

  /**
   * @return Properties
   */
  public Properties getProperties() {
    return properties;
  }

  /**
   * @param properties Properties
   */
  public void setProperties(Properties properties) {
    this.properties = properties;
  }

  /**
   * Define the configuration entity for External Communication Settings
   */
  @JsonInclude(value = JsonInclude.Include.NON_NULL)
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class ExternalCommunicationSettingsConfiguration {
    /**
     * Every field here is primitive, so a key missing from the input reads as false or 0 and
     * cannot be told apart from an explicit false or 0. For example, input holding only
     * "enablelowbandwidth": true yields networkweeklybandwidthlimitKB 0 and all other flags false.
     */
    @JsonProperty("enablelowbandwidth")
    private boolean enablelowbandwidth;
    @JsonProperty("networkweeklybandwidthlimitKB")
    private int networkweeklybandwidthlimitKB;
    @JsonProperty("enablelowconnectivity")
    private boolean enablelowconnectivity;
    @JsonProperty("enablelowconnectivityclient")
    private boolean enablelowconnectivityclient;
    /**
     * The JSON key uses underscores while the Java field is camel case. The annotation keeps the
     * two tied, so renaming the field does not change the name on the wire.
     */
    @JsonProperty("allow_exception_requests")
    private boolean allowExceptionRequests;

    /**
     * @return enablelowbandwidth
     */
    public boolean isEnablelowbandwidth() {
      return enablelowbandwidth;
    }

    /**
     * @param enablelowbandwidth boolean
     */
    public void setEnablelowbandwidth(boolean enablelowbandwidth) {
      this.enablelowbandwidth = enablelowbandwidth;
    }

    /**
     * @return networkweeklybandwidthlimitKB
     */
    public int getNetworkweeklybandwidthlimitKB() {
      return networkweeklybandwidthlimitKB;
    }

    /**
     * @param networkweeklybandwidthlimitKB int
     */
    public void setNetworkweeklybandwidthlimitKB(int networkweeklybandwidthlimitKB) {
      this.networkweeklybandwidthlimitKB = networkweeklybandwidthlimitKB;
    }

    /**
     * @return enablelowconnectivity
     */
    public boolean isEnablelowconnectivity() {
      return enablelowconnectivity;
    }

    /**
     * @param enablelowconnectivity boolean
     */
    public void setEnablelowconnectivity(boolean enablelowconnectivity) {
      this.enablelowconnectivity = enablelowconnectivity;
    }

    /**
     * @return enablelowconnectivityclient
     */
    public boolean isEnablelowconnectivityclient() {
      return enablelowconnectivityclient;
    }

    /**
     * @param enablelowconnectivityclient boolean
     */
    public void setEnablelowconnectivityclient(boolean enablelowconnectivityclient) {
      this.enablelowconnectivityclient = enablelowconnectivityclient;
    }

    /**
     * @return allowExceptionRequests
     */
    public boolean isAllowExceptionRequests() {
      return allowExceptionRequests;
    }

    /**
     * @param allow_exception_requests boolean
     */
    public void setAllowExceptionRequests(boolean allow_exception_requests) {
      this.allowExceptionRequests = allow_exception_requests;
    }
  }
}
