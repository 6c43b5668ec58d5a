package com.lanretro.platform.bridge.policy.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A cloud policy feature holding a MEM configuration.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MemFeature extends Feature<MemConfiguration> {
}
