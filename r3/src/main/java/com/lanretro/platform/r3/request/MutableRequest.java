/*
 * Request interface that allows header and body changes, with a default that unwraps a
 * gzip-encoded body in place.
 */
package com.lanretro.platform.r3.request;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.springframework.http.HttpHeaders;

/**
 * Mutable Request.
 */
public interface MutableRequest extends IRequest {
    void setHeader(String name, String value);

    List<String> removeHeader(String name);

    void setBody(HttpEntity body);

    default boolean maybeDecompressGzip() throws IOException {
        HttpEntity body = getBody();
        if (body != null) {
            // Matches "gzip" in any case; other or missing encodings leave the body alone and
            // return false.
            if (this.getHeaderOrDefault(HttpHeaders.CONTENT_ENCODING, "").equalsIgnoreCase("gzip")) {
                setBody(new GzipDecompressingEntity(getBody()));
                // Both headers are removed because they described the compressed body, not the
                // decompressed stream now set.
                removeHeader(HttpHeaders.CONTENT_ENCODING);
                removeHeader(HttpHeaders.CONTENT_LENGTH);
                return true; // decompressed
            }
        }
        return false;
    }

    @Override
    default void discardBody() {
        this.setBody(null);
    }

    @Override
    default MutableRequest makeMutable() throws IOException {
        // Already mutable, so the instance itself is returned rather than a copy.
        return this;
    }
}
