package com.lanretro.platform.bridge.policy.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A cloud policy feature holding a Blacklist configuration.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BlackListFeature extends Feature<BlackListConfiguration> {
}
