/*
 * Carries a group's id, its default location id and the ids of its locations, read from JSON with
 * unknown keys ignored.
 */
package com.lanretro.platform.bridge.policy.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * GroupLocationSummary POJO as response.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupLocationSummary {

  @JsonProperty("groupId")
  private String groupId;

  @JsonProperty("defaultLocationId")
  private String defaultLocationId;

  /**
   * The list is stored and returned as given, without a copy, so changes made through the getter's
   * result show in this object. It stays null when the JSON lacks the key.
   */
  @JsonProperty("locationIds")
  private List<String> locationIds;

  public String getGroupId() {
    return groupId;
  }

  public void setGroupId(final String groupId) {
    this.groupId = groupId;
  }

  public String getDefaultLocationId() {
    return defaultLocationId;
  }

  public void setDefaultLocationId(final String defaultLocationId) {
    this.defaultLocationId = defaultLocationId;
  }

  public List<String> getLocationIds() {
    return locationIds;
  }

  public void setLocationIds(final List<String> locationIds) {
    this.locationIds = locationIds;
  }
}
