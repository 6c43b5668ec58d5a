package com.lanretro.platform.bridge.common.domain;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * One page of a SEPM list response. Only the "content" list is mapped; paging keys are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Page<T> {

    @JsonProperty("content")
    private List<T> content;

    public List<T> getContent() {
        return content;
    }

    public void setContent(List<T> content) {
        this.content = content;
    }
}
