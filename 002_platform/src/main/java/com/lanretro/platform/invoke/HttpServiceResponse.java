package com.lanretro.platform.invoke;

import java.io.IOException;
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
		// The status is read eagerly so it stays available after the response is closed.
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
		// Built on first call and cached. Keys are lowercased, and each array entry is one parsed
		// HeaderElement's getValue().
		if (headers == null) {
			Map<String, String[]> headerMap = new LinkedHashMap<>();
			for (Header header : this.httpResponse.getAllHeaders()) {
				String[] headerValues = new String[header.getElements().length];
				int i = 0;
				for (HeaderElement h : header.getElements()) {
					headerValues[i] = h.getValue();
					i++;
				}
				// A later header with the same name replaces the earlier one.
				headerMap.put(header.getName().toLowerCase(), headerValues);
			}
			headers = headerMap;
		}
		return headers;
	}

	@Override
	public HttpEntity getContent() {
		return responseEntity;
	}
	
	@Override
	public byte[] getBodyBytes() throws IOException {
		// Unlike the interface default, this applies no 10 MB limit. It always closes the
		// response, so the body can be read only once.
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
