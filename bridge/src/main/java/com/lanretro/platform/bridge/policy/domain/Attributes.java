package com.lanretro.platform.bridge.policy.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The "attributes" block of a cloud policy. Nothing in it is read, so no key is mapped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Attributes {
}
