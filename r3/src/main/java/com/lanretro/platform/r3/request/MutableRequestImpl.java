/*
 * Mutable request holding its own method, path, description, headers, body and protocol.
 * AbstractRequest provides the body, media type and parameter caches on top of getOriginalBody and
 * getHeaders. Edits that would make those caches stale reset them.
 */
package com.lanretro.platform.r3.request;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.springframework.http.HttpHeaders;

/**
 * Implementation of {@link MutableRequest}.
 */
public class MutableRequestImpl extends AbstractRequest implements MutableRequest {
    private final String method;
    private final String path;
    private final String description;
    private HttpHeaders headers;
    private HttpEntity body;
    private String protocol;

    public MutableRequestImpl(
            String method, String path, String description, HttpHeaders headers, HttpEntity body, String protocol) {

        this.method = method;
        this.path = path;
        this.description = description;
        this.headers = headers;
        this.body = body;
        this.protocol = protocol;
    }

    @Override
    public String getPathWithQuery() {
        return path;
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public String getProtocol() {
        return protocol;
    }

    @Override
    public HttpHeaders getHeaders() {
        return headers;
    }

    @Override
    public void setHeader(String name, String value) {
        headers.set(name, value);
        // The media type, charset and every parameter map are derived from Content-Type, so
        // changing it clears all caches. The name match ignores case.
        if (name.equalsIgnoreCase(HttpHeaders.CONTENT_TYPE)) {
            clearCaches();
        }
    }

    @Override
    public List<String> removeHeader(String name) {
        if (name.equalsIgnoreCase(HttpHeaders.CONTENT_TYPE)) {
            clearCaches();
        }
        return headers.remove(name);
    }

    @Override
    public void setBody(HttpEntity body) {
        // Clearing also drops cachedBody; otherwise getBody would keep returning the previous
        // bytes.
        this.clearCaches();
        this.body = body;
    }

    @Override
    public HttpEntity getOriginalBody() throws IOException {
        return body;
    }

    @Override
    public String description() {
        return description;
    }
}
