/*
 * Adapts an Apache HttpEntity to Spring's StreamingResponseBody so the upstream body is copied
 * straight to the client's output stream when Spring writes the response, rather than held in
 * memory first.
 */
package com.lanretro.platform.r3.invokers;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

public class HttpEntityStreamingResponseBody
        implements StreamingResponseBody {

    private final HttpEntity entity;

    public HttpEntityStreamingResponseBody(HttpEntity entity) {
        this.entity = entity;
    }

    public HttpEntity getEntity() {
        return entity;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        entity.writeTo(outstream);
    }
}
