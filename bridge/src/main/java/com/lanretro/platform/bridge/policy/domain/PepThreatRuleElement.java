/*
 * Describes one technique override: a signature id and name, plus an enabled state, an action and
 * a log action. Each of the last three has a default that holds until input or a setter replaces
 * it: a new element reads state 2 (State.DEFAULT), action BLOCK and log action 1
 * (LogAction.ENABLED). The state and log action travel as plain integers. The State and LogAction
 * enums only supply those numbers and do not limit what may be stored.
 */
package com.lanretro.platform.bridge.policy.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PepThreatRuleElement {

  public static final Integer ALLOW = 0;
  public static final Integer BLOCK = 1;
  public static final Integer ENABLE = 0;
  public static final Integer DISABLE = 1;

  @JsonProperty("id")
  private Integer signatureId;

  @JsonProperty("name")
  private String techniqueName;

  @JsonProperty("state")
  private Integer enabledState = State.DEFAULT.getState();

  @JsonProperty("action")
  private Action action = Action.BLOCK;

  @JsonProperty("log_action")
  private Integer logAction = LogAction.ENABLED.getLogAction();

  public Integer getSignatureId() {
    return signatureId;
  }

  public void setSignatureId(Integer signatureId) {
    this.signatureId = signatureId;
  }

  public String getTechniqueName() {
    return techniqueName;
  }

  public void setTechniqueName(String techniqueName) {
    this.techniqueName = techniqueName;
  }

  public Integer getEnabledState() {
    return enabledState;
  }

  public void setEnabledState(Integer enabledState) {
    this.enabledState = enabledState;
  }

  public Action getAction() {
    return action;
  }

  public void setAction(Action action) {
    this.action = action;
  }

  /**
   * Matches case-insensitively, so "allow" and "Block" both set the action. Any other text leaves
   * the current action in place, which is BLOCK for a new element. A null argument throws
   * NullPointerException from toUpperCase.
   */
  public void setActionFromSchema(String action) {
    switch (action.toUpperCase()) {
      case "ALLOW":
        this.action = Action.ALLOW;
        break;
      case "BLOCK":
        this.action = Action.BLOCK;
        break;
      default:
        break;
    }
  }

  public Integer getLogAction() {
    return logAction;
  }

  public void setLogAction(Integer logAction) {
    this.logAction = logAction;
  }

  /**
   * Jackson writes enum constants by name by default, which here is the same text as each
   * constant's stored value.
   */
  public enum Action {
    ALLOW("ALLOW"),
    BLOCK("BLOCK");

    private final String action;

    Action(String action) {
      this.action = action;
    }

    public String getActionValue() {
      return this.action;
    }
  }

  public enum LogAction {
    ENABLED(1),
    DISABLED(0);

    private final Integer logAction;

    LogAction(Integer logAction) {
      this.logAction = logAction;
    }

    public Integer getLogAction() {
      return this.logAction;
    }
  }

  public enum State {
    ENABLE(1),
    DISABLE(0),
    DEFAULT(2);

    private final Integer state;

    State(Integer logAction) {
      this.state = logAction;
    }

    public Integer getState() {
      return this.state;
    }
  }

  @Override
  public String toString() {
    return "PepThreatRuleElement [signatureId=" + getSignatureId() + ", techniqueName="
        + getTechniqueName() + ", enabledState=" + getEnabledState() + ", action=" + getAction()
        + ", logAction=" + getLogAction() + "]";
  }

}
