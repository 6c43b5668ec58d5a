/*
 * Common response contract for the HTTP and AMQP invokers. Default helpers built on getHeaders and
 * getContent give a single-value header view, case-insensitive header lookup, and body reading
 * that enforces a size limit and closes the response.
 */
package com.lanretro.platform.invoke;

import com.lanretro.platform.r3.commons.core.utils.Strings;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

/**
 * Response wrapper interface for both HTTP and AMQP response
 */
public interface InvokeResponse extends Closeable{
	/**
	 * 10 × 1024 × 1024 = 10,485,760 bytes.
	 */
	public static final int RESPONSE_BUFFER_LIMIT = 1024 * 1024 * 10; // 10 MB buffer limit
	int getStatusCode();

	Map<String, String[]> getHeaders();

	HttpEntity getContent();

	default Map<String, String> getNonRepeatingHeaders() {
		Map<String, String> newHeaders = new LinkedHashMap<>();
		Map<String, String[]> headers = getHeaders();
		if (headers != null) {
			headers.forEach((k, v) -> {
				if (v != null && v.length > 0)
					newHeaders.put(k, v[0]);
			});
		}
		return newHeaders;
	}

	default String getHeader(String key) {
		if (Strings.isBlank(key))
			return null;
		key = key.toLowerCase();
		// Works only because implementations store header names in lowercase.
		String[] value = getHeaders().get(key);
		if (value != null && value.length > 0)
			return value[0];
		return null;
	}
	default byte[] getBodyBytes() throws IOException {
		try {
			HttpEntity responseEntity = getContent();
			if (responseEntity == null) {
				return null;
			}
			// Only the declared length is checked; an entity of unknown length reports a negative
			// value and passes.
			if (responseEntity.getContentLength() > RESPONSE_BUFFER_LIMIT) {
				throw new IOException("Response message limit (10MB) Exceeded");
			}
			return EntityUtils.toByteArray(responseEntity);
		} finally {
			// close the resources when done.
			this.close();
		}
	}

	/**
	 * A null body and an IOException both yield an empty string, so callers cannot tell them apart
	 * from an empty body.
	 */
	default String getBodyAsString() {
		try {
			byte[] body = getBodyBytes();
			if (body == null) {
				return "";
			}
			return new String(body, StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}
}
