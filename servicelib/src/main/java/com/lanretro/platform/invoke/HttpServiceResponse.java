/*
 * Wraps an open Apache HTTP response. The status code and entity are captured at construction.
 * Headers are converted lazily into a lowercase-keyed map that keeps repeated headers together.
 * The wrapped response stays open until close or getBodyBytes is called.
 */
package com.lanretro.platform.invoke;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.util.EntityUtils;

/**
 *HTTP Response Wrapper Class.
 */
public class HttpServiceResponse implements InvokeResponse{
	
	private final CloseableHttpResponse httpResponse ;
	private final HttpEntity responseEntity;
	private Map<String,String[]> headers = null;
	private final int statusCode;
	
	public HttpServiceResponse(CloseableHttpResponse httpResponse) {
		this.httpResponse = httpResponse;
		this.responseEntity = httpResponse.getEntity();
		statusCode = httpResponse.getStatusLine().getStatusCode();
	}

	@Override
	public void close() throws IOException {
		this.httpResponse.close();
	}
	
	@Override
	public int getStatusCode() {
		return statusCode;
	}

	@Override
	public Map<String, String[]> getHeaders() {
		// Built on first call and cached. Keys are lowercased, and each array entry is the full
		// value of one header occurrence.
		if (headers == null) {
			Map<String, String[]> headerMap = new LinkedHashMap<>();
			for (Header header : this.httpResponse.getAllHeaders()) {
				String[] headerValues = new String[] {header.getValue()};
				// A later header with the same name is appended after the earlier ones.
				String name = header.getName().toLowerCase();
				String[] previous = headerMap.get(name);
				if (previous != null) {
					// Two Set-Cookie headers "a=1" and "b=2" end up as "set-cookie" -> ["a=1",
					// "b=2"].
					String[] merged = Arrays.copyOf(previous, previous.length + headerValues.length);
					System.arraycopy(headerValues, 0, merged, previous.length, headerValues.length);
					headerValues = merged;
				}
				headerMap.put(name, headerValues);
			}
			headers = headerMap;
		}
		return headers;
	}

	@Override
	public HttpEntity getContent() {
		return responseEntity;
	}
	
	/**
	 * Overrides the default, so the 10 MB limit is not checked here. It returns null when there is
	 * no entity or content. In every case it closes the content stream and the response, so the
	 * body can be read only once.
	 */
	@Override
	public byte[] getBodyBytes() throws IOException {
		try {
			if (responseEntity == null || responseEntity.getContent() == null) {
				return null;
			}
			return EntityUtils.toByteArray(this.httpResponse.getEntity());
		} finally {
			if (responseEntity != null && responseEntity.getContent() != null) {
				responseEntity.getContent().close();
			}
			this.httpResponse.close();
		}
	}
}
