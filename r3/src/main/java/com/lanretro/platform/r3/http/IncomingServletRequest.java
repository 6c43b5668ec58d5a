/*
 * Wraps an incoming servlet request as an AbstractRequest. The constructor copies the method, the
 * path with its query string and every header value into the base class, and resolves the client
 * IP once through RequestUtil using the trusted X-Forwarded-For hop count. The body is handed out
 * lazily as an InputStreamEntity over the servlet input stream, and it stops being available once
 * discardBody has run.
 */
package com.lanretro.platform.r3.http;

import com.lanretro.platform.r3.request.AbstractRequest;
import com.lanretro.platform.r3.util.RequestUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.StringJoiner;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.springframework.http.HttpHeaders;

/**
 * HTTP request that comes from servlet.
 */
public class IncomingServletRequest extends AbstractRequest {

    private final HttpServletRequest servletRequest;
    private final String remoteIp;

    /**
     * Set by discardBody; after that, getOriginalBody returns null instead of wrapping the servlet
     * stream again.
     */
    private boolean bodyDiscarded = false;

    public IncomingServletRequest(HttpServletRequest servletRequest, int xForwardedForTrustedNumberOfHops) {
        super(servletRequest.getMethod(),
                getPathWithQueryFromServletRequest(servletRequest),
                servletHeadersIntoSpringHeaders(servletRequest));
        this.servletRequest = servletRequest;
        this.remoteIp = RequestUtil.getClientIp(servletRequest, xForwardedForTrustedNumberOfHops);
    }

    /**
     * Builds the path from getPathInfo, not the full request URI, so the servlet mapping prefix is
     * not part of it. For example, path /a/b with query x=1 gives "/a/b?x=1".
     */
    private static String getPathWithQueryFromServletRequest(HttpServletRequest servletRequest) {
        String qs = servletRequest.getQueryString();
        if (qs == null) {
            // no query string, so no question mark is appended
            return servletRequest.getPathInfo();
        } else {
            return servletRequest.getPathInfo() + "?" + qs;
        }
    }

    /**
     * Copies each value of a repeated header as its own entry, in the order the servlet returns
     * them, so multi-valued headers keep all of their values.
     */
    private static HttpHeaders servletHeadersIntoSpringHeaders(HttpServletRequest servletRequest) {
        HttpHeaders headers = new HttpHeaders();
        for (String h : Collections.list(servletRequest.getHeaderNames())) {
            ArrayList<String> headerValues = Collections.list(servletRequest.getHeaders(h));
            for (String headerValue : headerValues) {
                headers.add(h, headerValue);
            }
        }
        return headers;
    }

    @Override
    public String getProtocol() {
        return "http";
    }

    @Override
    protected HttpEntity getOriginalBody() throws IOException {
        if (bodyDiscarded) {
            return null;
        }
        // A zero length means there is no body to wrap. An unknown length is -1 and passes on to
        // InputStreamEntity, which treats a negative length as unknown and reads the stream to its
        // end.
        if (servletRequest.getContentLength() == 0) {
            return null;
        }
        return new InputStreamEntity(servletRequest.getInputStream(), servletRequest.getContentLength());
    }

    @Override
    public long getContentLength() {
        return servletRequest.getContentLength();
    }

    /**
     * The base class runs its own discard first, then the flag blocks any later access to the
     * body.
     */
    @Override
    public void discardBody() {
        super.discardBody();
        bodyDiscarded = true;
    }

    /**
     * Produces a single-line log summary of the form "in=HTTP verb=GET uri=/path ip=...", with the
     * URI shortened by RequestUtil.truncateString to a limit of 50.
     */
    @Override
    public String description() {
        StringJoiner sj = new StringJoiner(" ");
        sj.add("in=HTTP");
        sj.add("verb=" + getMethod());
        sj.add("uri=" + RequestUtil.truncateString(getPathWithQuery(), 50));
        sj.add("ip=" + remoteIp);
        return sj.toString();
    }

}
