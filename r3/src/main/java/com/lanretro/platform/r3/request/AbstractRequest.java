/*
 * Base request that lazily parses and caches the body bytes, media type, query parameters and
 * combined parameter map. Subclasses supply headers, path and the raw body through
 * getOriginalBody. Parameter lookups go through getParameterMap, which for a url-encoded content
 * type caches the body and merges its form fields after the query fields. The caches are
 * independent fields: clearCaches resets all of them, and subclasses call it when the data they
 * were derived from changes.
 */
package com.lanretro.platform.r3.request;

import com.lanretro.platform.r3.exception.EntityTooLargeException;
import com.lanretro.platform.r3.util.ReadOnlyOnceByteArrayEntity;
import com.lanretro.platform.r3.util.RequestUtil;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.InvalidMediaTypeException;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;

/**
 * Abstract request.
 */
public abstract class AbstractRequest implements IRequest {
    private static final Logger logger = LoggerFactory.getLogger(AbstractRequest.class);

    protected String method;
    protected String pathWithQuery;
    protected HttpHeaders headers;
    /**
     * Once set, getBody and getBodyAsBytes serve these bytes instead of reading getOriginalBody
     * again.
     */
    protected byte[] cachedBody;
    protected LinkedMultiValueMap<String, String> cachedQueryParams;
    protected LinkedMultiValueMap<String, String> cachedParameterMap;
    protected MediaType cachedMediaType;

    protected AbstractRequest() {
    }

    protected AbstractRequest(String method, String pathWithQuery, HttpHeaders headers) {
        this.method = method;
        this.pathWithQuery = pathWithQuery;
        this.headers = headers;
        this.cachedBody = null;
    }

    protected abstract HttpEntity getOriginalBody() throws IOException;

    public String getMethod() {
        return method;
    }

    public String getPathWithQuery() {
        return pathWithQuery;
    }

    public HttpHeaders getHeaders() {
        return headers;
    }

    public HttpEntity getBody() throws IOException {
        if (cachedBody != null) {
            // A new entity wraps the cached bytes on each call, so repeated reads do not depend on
            // the original stream.
            return new ReadOnlyOnceByteArrayEntity(cachedBody);
        }
        return getOriginalBody();
    }

    @Override
    public byte[] getBodyAsBytes(long bufferLimit) throws IOException, EntityTooLargeException {
        if (cachedBody != null) {
            return cachedBody;
        }
        // Without a cache the original entity is read and nothing is stored; use cacheBody to keep
        // the bytes.
        return RequestUtil.readEntityIntoBytesWithLimit(getOriginalBody(), bufferLimit);
    }

    /**
     * Cache the bytes in memory. Note that the entity is not consumed, use getBody after this.
     */
    public byte[] cacheBody(int bufferLimit) throws IOException, EntityTooLargeException {
        if (cachedBody == null) {
            cachedBody = getBodyAsBytes(bufferLimit);
        }
        return cachedBody;
    }

    public String getParameter(String key) {
        LinkedMultiValueMap<String, String> m = this.getParameterMap();
        return m.getFirst(key);
    }

    public String getQueryParameter(String key) {
        return getQueryParameters().getFirst(key);
    }

    public Charset getCharset() {
        return RequestUtil.getCharsetOrUtf8(getMediaType());
    }

    public MediaType getMediaType() {
        // A Content-Type that fails to parse leaves the cache null, so each later call parses and
        // warns again. A missing header yields null.
        if (cachedMediaType == null) {
            String ct = getHeader(HttpHeaders.CONTENT_TYPE);
            if (ct != null) {
                try {
                    cachedMediaType = MediaType.parseMediaType(ct);
                } catch (InvalidMediaTypeException e) {
                    logger.warn("can't parse media type, will use null", e); // ignore & null
                }
            }
        }
        return cachedMediaType;
    }

    public LinkedMultiValueMap<String, String> getQueryParameters() {
        if (cachedQueryParams != null) {
            return cachedQueryParams;
        }

        // Values without '=' become empty strings, so "a=1&b" gives a=[1], b=[""]. Decoding uses
        // the charset from getCharset.
        var params = new LinkedMultiValueMap<String, String>();
        String queryString = getQueryString();
        for (NameValuePair nameValuePair : URLEncodedUtils.parse(queryString, getCharset())) {
            params.add(nameValuePair.getName(), getValueOrEmptyString(nameValuePair.getValue()));
        }
        cachedQueryParams = params;
        return cachedQueryParams;
    }

    public boolean isUrlEncoded() {
        MediaType mt;
        try {
            mt = getMediaType();
        } catch (InvalidMediaTypeException e) {
            return false;
        }
        if (mt == null) {
            return false;
        } else {
            return mt.includes(MediaType.APPLICATION_FORM_URLENCODED);
        }
    }

    /**
     * Query parameters, plus the form parameters of a url-encoded body.
     */
    public LinkedMultiValueMap<String, String> getParameterMap() {
        // cached to avoid reading the body stream again
        if (this.cachedParameterMap == null) {
            // For other content types the map is the same object as the query-parameter cache, so
            // changes to one show in the other.
            if (!this.isUrlEncoded()) {
                this.cachedParameterMap = this.getQueryParameters();
                return this.cachedParameterMap;
            }

            byte[] b;
            try {
                // The body is cached, up to 1024*1024 bytes, so getBody still works after form
                // parsing. Read failures or an oversized body surface as an unchecked
                // RuntimeException.
                b = this.cacheBody(1024 * 1024);
            } catch (IOException | EntityTooLargeException e) {
                throw new RuntimeException(e);
            }

            // Copied so form fields are not added to the cached query parameters. With query a=1
            // and body a=2&b, the result is a=[1,2], b=[""].
            LinkedMultiValueMap<String, String> result = this.getQueryParameters().deepCopy();
            if (b != null) {
                Charset charset = this.getCharset();
                for (NameValuePair nameValuePair : URLEncodedUtils.parse(new String(b, charset),
                        charset)) {
                    result.add(nameValuePair.getName(), getValueOrEmptyString(nameValuePair.getValue()));
                }
            }

            this.cachedParameterMap = result;
        }

        return this.cachedParameterMap;
    }

    public void discardBody() {
        // Drops only the body bytes; the parameter and media-type caches stay.
        cachedBody = null;
    }

    protected void clearCaches() {
        cachedBody = null;
        cachedParameterMap = null;
        cachedQueryParams = null;
        cachedMediaType = null;
    }

    private String getValueOrEmptyString(String s) {
        return s != null ? s : "";
    }
}
