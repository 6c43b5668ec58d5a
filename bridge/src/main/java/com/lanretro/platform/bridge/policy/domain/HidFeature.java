package com.lanretro.platform.bridge.policy.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A cloud policy feature holding a HID configuration.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HidFeature extends Feature<HidConfiguration> {
}
