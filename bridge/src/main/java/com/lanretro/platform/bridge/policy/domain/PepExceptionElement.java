/*
 * Pairs a path with a list of technique overrides, each a PepThreatRuleElement. MemConfiguration
 * uses this type for both its default-rule overrides and its custom rules.
 */
package com.lanretro.platform.bridge.policy.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PepExceptionElement {
    
    @JsonProperty("path")
    private String path;
    
    /**
     * Starts empty, so a missing "techniqueoverrides" key in the input yields an empty list, not
     * null. The getter hands back the live list.
     */
    @JsonProperty("techniqueoverrides")
    private List<PepThreatRuleElement> pepThreatRuleList = new ArrayList<>();
    

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public List<PepThreatRuleElement> getPepThreatRuleList() {
        return pepThreatRuleList;
    }

    public void setPepThreatRuleList(List<PepThreatRuleElement> pepThreatRuleList) {
        this.pepThreatRuleList = pepThreatRuleList;
    }
    
    

    @Override
    public String toString() {
        return "PepExceptionElement [path=" + getPath() + ", pepThreatRuleList=" + getPepThreatRuleList()
                + "]";
    }

}
