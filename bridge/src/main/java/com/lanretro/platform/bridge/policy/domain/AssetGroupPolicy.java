/*
 * Pairs a target asset group with the list of policies aimed at it. Neither field carries
 * @JsonProperty, so Jackson binds them by the bean names "targetAssetGroup" and
 * "targetPolicyList", and unknown keys are ignored.
 */
package com.lanretro.platform.bridge.policy.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AssetGroupPolicy 
{
    private TargetAssetGroup targetAssetGroup;
    private TargetPolicyList targetPolicyList;
    
    public TargetAssetGroup getTargetAssetGroup() {
        return targetAssetGroup;
    }
    public void setTargetAssetGroup(TargetAssetGroup targetAssetGroup) {
        this.targetAssetGroup = targetAssetGroup;
    }
    public TargetPolicyList getTargetPolicyList() {
        return targetPolicyList;
    }
    public void setTargetPolicyList(TargetPolicyList targetPolicyList) {
        this.targetPolicyList = targetPolicyList;
    }
}
