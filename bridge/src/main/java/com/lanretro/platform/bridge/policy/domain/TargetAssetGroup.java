package com.lanretro.platform.bridge.policy.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * The asset group (OU) a cloud policy is assigned to, with the ids it has in its sources.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TargetAssetGroup {

    private static final String SEP_SOURCE_NAME = "SEP";

    @JsonProperty("id")
    private String id;
    @JsonProperty("source_info")
    private List<SourceInfo> sourceInfo;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<SourceInfo> getSourceInfo() {
        return sourceInfo;
    }

    public void setSourceInfo(List<SourceInfo> sourceInfo) {
        this.sourceInfo = sourceInfo;
    }

    /**
     * Returns the first source entry named "SEP" (any case), or null when there is none.
     */
    @JsonIgnore
    public SourceInfo getSEPSourceInfo() {
        if (sourceInfo != null) {
            for (SourceInfo source : sourceInfo) {
                if (source != null && SEP_SOURCE_NAME.equalsIgnoreCase(source.getName())) {
                    return source;
                }
            }
        }
        return null;
    }
}
