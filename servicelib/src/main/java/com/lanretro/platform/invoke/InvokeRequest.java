/*
 * Holds the verb, URI, body bytes, headers and timeout handed to an Invoker; header names are
 * lowercased on every write and lookup, so their case never matters.
 */
package com.lanretro.platform.invoke;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Model request for Invoke Package.
 */
public class InvokeRequest {

	private final String method;
	private final String uri;
	private final byte[] body;
	private final Map<String, String> lowerCaseHeaders;
	/**
	 * In milliseconds; HTTPInvoker uses any value above zero as the socket timeout.
	 */
	private int timeout = 60000;

	public InvokeRequest(final String method, final String uri, final byte[] body) {
		this.method = method;
		this.uri = uri;
		this.lowerCaseHeaders = new HashMap<>();
		this.body = body;
	}

	public String getMethod() {
		return method;
	}

	public String getUri() {
		return uri;
	}

	/**
	 * Returns the stored map itself, so changes made through it reach the request.
	 */
	public Map<String, String> getHeaders() {
		return lowerCaseHeaders;
	}

	public byte[] getBody() {
		return body;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(final int timeout) {
		this.timeout = timeout;
	}
	public String getHeader(final String name) {
		return lowerCaseHeaders.get(name.toLowerCase());
	}
	/**
	 * Merges into the existing headers instead of replacing them; names that differ only in case
	 * collapse to one entry.
	 */
	public void setHeaders(final Map<String, String> headers) {
		Map<String, String> newHeaders = new LinkedHashMap<>();
		headers.forEach((k,v) -> {
			newHeaders.put(k.toLowerCase(), v);
		});
		lowerCaseHeaders.putAll(newHeaders);
	}	
	public void setHeader(final String key, final String value) {
		lowerCaseHeaders.put(key.toLowerCase(), value);
	}
}
