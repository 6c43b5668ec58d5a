/*
 * Helpers for Apache HTTP requests: one sets JSON and bearer-token headers, and the others sort a
 * status code into a Spring status series.
 */
package com.lanretro.platform.bridge.common;

import org.apache.http.client.methods.HttpRequestBase;
import org.springframework.http.HttpStatus.Series;

public class HttpUtil {
	public static void setRequestHeaders(HttpRequestBase request, String token) {
		// Removing the headers first keeps each one single when the same request is prepared again
		// with a new token.
		request.removeHeaders("Authorization");
		request.removeHeaders("accept");
		request.removeHeaders("Content-Type");
		request.removeHeaders("charset");

		request.addHeader("Authorization", "Bearer " + token);
		request.addHeader("accept", "application/json;charset=utf-8");
		request.addHeader("Content-Type", "application/json;charset=utf-8");
		request.addHeader("charset", "utf-8");
	}
	public static boolean is3xxRedirection(int statusCode) {
		// Series.valueOf uses the hundreds digit, so 302 gives REDIRECTION. A code outside 100 to
		// 599 throws IllegalArgumentException rather than returning false.
		return Series.valueOf(statusCode).equals(Series.REDIRECTION);
	}

	public static boolean is2xxSuccessful(int statusCode) {
		return Series.valueOf(statusCode).equals(Series.SUCCESSFUL);
	}

	public static boolean is4xxClientError(int statusCode) {
		return Series.valueOf(statusCode).equals(Series.CLIENT_ERROR);
	}

	public boolean is5xxServerError(int statusCode) {
		return Series.valueOf(statusCode).equals(Series.SERVER_ERROR);
	}
}
