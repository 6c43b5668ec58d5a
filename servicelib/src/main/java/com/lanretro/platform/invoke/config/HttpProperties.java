package com.lanretro.platform.invoke.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/**
 * HTTP settings of one remote service: the URL prefix requests go to, connect and socket timeouts
 * in milliseconds, and headers added to every request. Unknown JSON keys are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HttpProperties {
    private String prefix;
    private int connectTimeout;
    private int socketTimeout;
    private Map<String, String> addHeaders;

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(final String prefix) {
        this.prefix = prefix;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(final int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(final int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public Map<String, String> getAddHeaders() {
        return addHeaders;
    }

    public void setAddHeaders(final Map<String, String> addHeaders) {
        this.addHeaders = addHeaders;
    }
}
