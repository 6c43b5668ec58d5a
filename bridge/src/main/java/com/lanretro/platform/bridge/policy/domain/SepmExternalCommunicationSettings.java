package com.lanretro.platform.bridge.policy.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * configuration and lowbandwidth have no JsonProperty, so Jackson maps them by the getter and
 * setter names. There is no equals or hashCode, so two instances only compare equal when they are
 * the same object. Null fields are written as JSON null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SepmExternalCommunicationSettings {

    /**
     * The external communication configuration
     */
    private Configuration configuration;

    /**
     * Mapper domain class for external communication configuration
     */
    public static class Configuration{

        /**
         * The low bandwidth configurations
         */
        private LowBandwidthConfiguration lowbandwidth;

        /**
         * Mapper domain class for low bandwidth configurations payload
         */
        public static class LowBandwidthConfiguration {

            /**
             * The low bandwidth enabled status
             */
            @JsonProperty("enablelowbandwidth")
            private Boolean enableLowBandwidth;
            /**
             * The weekly network bandwidth limit in KB
             */
            @JsonProperty("networkWeeklyBandwidthLimitKb")
            private Integer networkWeeklyBandwidthLimitKb;
            /**
             * The low connectivity status
             */
            @JsonProperty("enablelowconnectivity")
            private Boolean enableLowConnectivity;
            /**
             * The client low connectivity status
             */
            @JsonProperty("enablelowconnectivityclient")
            private Boolean enableLowConnectivityClient;
            /**
             * The allow exception requests status
             */
            @JsonProperty("allowexceptionrequests")
            private Boolean allowExceptionRequests;

            /**
             * @return the enabled status
             */
            public Boolean getEnableLowBandwidth() {
                // Boolean rather than boolean, so an absent key stays null instead of false.
                // Unboxing it straight into a boolean throws a NullPointerException.
                return enableLowBandwidth;
            }

            /**
             * Configures the enableLowBandwidth object
             */
            public void setEnableLowBandwidth(Boolean enableLowBandwidth) {
                this.enableLowBandwidth = enableLowBandwidth;
            }

            /**
             * @return the weekly network bandwidth limit in KB
             */
            public Integer getNetworkWeeklyBandwidthLimitKb() {
                // The JSON key is camel case, unlike the lower-case keys around it, and must match
                // the payload exactly. Null means the key was absent, not a limit of zero.
                return networkWeeklyBandwidthLimitKb;
            }

            /**
             * Configures the weekly network bandwidth limit in KB
             */
            public void setNetworkWeeklyBandwidthLimitKb(Integer networkWeeklyBandwidthLimitKb) {
                this.networkWeeklyBandwidthLimitKb = networkWeeklyBandwidthLimitKb;
            }

            /**
             * @return low connectivity status
             */
            public Boolean getEnableLowConnectivity() {
                return enableLowConnectivity;
            }

            /**
             * Configures the low connectivity status
             */
            public void setEnableLowConnectivity(Boolean enableLowConnectivity) {
                this.enableLowConnectivity = enableLowConnectivity;
            }

            /**
             * @return client low connectivity status
             */
            public Boolean getEnableLowConnectivityClient() {
                // This is a separate flag from enableLowConnectivity. Either one can be null on
                // its own.
                return enableLowConnectivityClient;
            }

            /**
             * Configures client low connectivity status
             */
            public void setEnableLowConnectivityClient(Boolean enableLowConnectivityClient) {
                this.enableLowConnectivityClient = enableLowConnectivityClient;
            }

            /**
             * @return Allow Exception requests status
             */
            public Boolean getAllowExceptionRequests() {
                // Null when the payload leaves out "allowexceptionrequests". Treat it as unknown,
                // not as denied.
                return allowExceptionRequests;
            }

            /**
             * Configures Allow Exception requests object
             */
            public void setAllowExceptionRequests(Boolean allowExceptionRequests) {
                this.allowExceptionRequests = allowExceptionRequests;
            }
        }

        /**
         * @return the lowbandwidth configurations
         */
        public LowBandwidthConfiguration getLowbandwidth() {
            // Null when the payload has no "lowbandwidth" object. Check for it before reading any
            // of its flags.
            return lowbandwidth;
        }

        /**
         * Configures low bandwidth configuration
         */
        public void setLowbandwidth(LowBandwidthConfiguration lowbandwidth) {
            this.lowbandwidth = lowbandwidth;
        }
    }


    /**
     * @return the configuration object
     */
    public Configuration getConfiguration() {
        // Null when the payload has no "configuration" key. Both levels need a null check before
        // reaching the bandwidth settings.
        return configuration;
    }

    /**
     * Configures the configuration object
     * @param configuration
     */
    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

}
