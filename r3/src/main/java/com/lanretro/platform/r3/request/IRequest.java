package com.lanretro.platform.r3.request;

import com.lanretro.platform.r3.exception.EntityTooLargeException;
import com.lanretro.platform.r3.util.RequestUtil;

import java.io.IOException;
import java.util.StringJoiner;

import org.apache.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.InvalidMediaTypeException;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;

/**
 * IRequest interface.
 */
public interface IRequest {

    String getPathWithQuery();

    String getMethod();

    String getProtocol();

    HttpHeaders getHeaders();

    HttpEntity getBody() throws IOException;

    String getQueryParameter(String key);

    String getParameter(String key);

    LinkedMultiValueMap<String, String> getParameterMap();

    /**
     * Default implementation is not optimized since it requires converting bytes to an InputStream,
     * then once again to bytes. Subclass should override if a more efficient approach is possible.
     *
     * @param bufferLimit buffer limit
     * @return bytes
     */
    default byte[] getBodyAsBytes(long bufferLimit) throws IOException, EntityTooLargeException {
        // A missing body yields null rather than an empty array.
        HttpEntity body = getBody();
        if (body == null) {
            return null;
        }

        return RequestUtil.readEntityIntoBytesWithLimit(getBody(), bufferLimit);
    }

    /**
     * To be called if we decide not to read the body.
     */
    void discardBody();

    default String getPathWithoutQuery() {
        // Limit 2 splits only at the first '?'. "/a?x=1?y" gives path "/a" and query "x=1?y".
        String[] qs = getPathWithQuery().split("\\?", 2);
        return qs[0];
    }

    default String getQueryString() {
        String[] qs = getPathWithQuery().split("\\?", 2);
        if (qs.length > 1) {
            return qs[1];
        }
        // Null is returned only when there is no '?'. "/a?" gives "".
        return null;
    }

    default String getHeader(String name) {
        HttpHeaders headers = getHeaders();
        if (headers != null) {
            return headers.getFirst(name);
        }
        return null;
    }

    default String getHeaderOrDefault(String name, String defaultValue) {
        String value = getHeader(name);
        if (value != null) {
            return value;
        }
        return defaultValue;
    }

    default MutableRequest makeMutable() throws IOException {
        return this.copy();
    }

    /**
     * Do a shallow copy to a mutable request. This operation can fail if the request is streaming and
     * was unable to read.
     */
    default MutableRequest copy() throws IOException {
        // copy headers while excluding "hop-by-hop" headers
        HttpHeaders headersCopy = new HttpHeaders();
        this.getHeaders().forEach((k, v) -> {
            // The copy stores header names in lower case, and the hop-by-hop check compares them
            // in lower case.
            k = k.toLowerCase();
            if (!RequestUtil.HOP_BY_HOP_HEADERS.contains(k.toLowerCase())) {
                headersCopy.put(k, v);
            }
        });

        // The body is passed on as getBody returns it and is not read into memory, so a streaming
        // body is shared with this request.
        return new MutableRequestImpl(this.getMethod(), this.getPathWithQuery(), description(),
                headersCopy, this.getBody(), getProtocol());
    }

    /**
     * Returns the length of the request body.
     */
    default long getContentLength() {
        HttpEntity b;
        try {
            b = this.getBody();
        } catch (IOException e) {
            // -1 signals a read failure, while 0 means no body. Otherwise the entity reports the
            // length, which is negative when unknown.
            return -1;
        }

        if (b == null) {
            return 0L;
        }
        return b.getContentLength();
    }

    default String description() {
        StringJoiner sj = new StringJoiner(" ");
        sj.add("verb=" + getMethod());
        // The URI is truncated to 50 characters to keep log lines short.
        sj.add("uri=" + RequestUtil.truncateString(getPathWithQuery(), 50));
        return sj.toString();
    }

    /**
     * This default throws on an invalid Content-Type. AbstractRequest overrides it to return null
     * instead.
     */
    default MediaType getMediaType() throws InvalidMediaTypeException {
        String ct = getHeader(HttpHeaders.CONTENT_TYPE);

        if (ct == null) {
            return null;
        }

        return MediaType.parseMediaType(ct);
    }
}
