/*
 * Sends an InvokeRequest over a shared Apache HttpClient. invoke joins the configured prefix with
 * the request URI and builds a request carrying the request's own verb. It adds the request
 * headers and then the default headers, attaches the body if non-empty, applies a per-request
 * timeout and executes. The returned HttpServiceResponse holds the open response, which the caller
 * must close or read through getBodyBytes.
 */
package com.lanretro.platform.invoke;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Invoker implementation for sending a HTTP request to a Service .
 */
public class HTTPInvoker implements Invoker {
	private final CloseableHttpClient httpClient;
	private RequestConfig defaultRequestConfig;
	private String hostPath;
	/**
	 * Used when the constructor gets a null config: 1 s connect, 60 s socket and 5 s pool-wait
	 * timeouts, all in milliseconds.
	 */
	private static RequestConfig DEFAULT_REQUEST_CONFIG = RequestConfig.custom().setConnectTimeout(1000).setSocketTimeout(60000)
			.setConnectionRequestTimeout(5000).build();
	private Map <String,String> defaultHeaders = null;

	public HTTPInvoker(final CloseableHttpClient httpClient,String prefix,RequestConfig defaultRequestConfig,Map<String,String> addheaders) {
		this.httpClient = httpClient;
		this.defaultRequestConfig = defaultRequestConfig == null ? DEFAULT_REQUEST_CONFIG
				: defaultRequestConfig;
		this.hostPath =  prefix;
		this.defaultHeaders = addheaders;
		// Strips one trailing slash so that invoke can always add its own separator.
		if (hostPath.endsWith("/")) this.hostPath = hostPath.substring(0, hostPath.length()-1);
	}
	
	@Override
	public InvokeResponse invoke(InvokeRequest request) throws InvokeInvalidRequestException,InvokeTimeoutException {
		InvokeResponse response = null;
		Map<String, String> requestHeaders = request.getHeaders();		
		String uri = request.getUri();
		if( uri.startsWith("/") ) {
			uri = hostPath+uri;
		}else {
			uri = hostPath+"/"+uri;	
		}
		// Local request type whose method is whatever verb the request names, and which can carry
		// a body for any verb.
		class ServiceHttpRequest extends HttpEntityEnclosingRequestBase {
			private String methodName;

			public ServiceHttpRequest(final String uri, String methodName) {
				setURI(URI.create(uri));
				this.methodName = methodName;
			}

			@Override
			public String getMethod() {
				return this.methodName;
			}
		}

		ServiceHttpRequest httpRequest = new ServiceHttpRequest(uri, request.getMethod());
		requestHeaders.forEach((header,value) -> {
			httpRequest.addHeader(header, value.toString());
		});
		/** adding all additional headers to the HTTP request*/
		if(this.defaultHeaders != null){
			defaultHeaders.forEach((header,value) -> {
			httpRequest.addHeader(header, value.toString());
			});
		}	
		byte[] requestBody = request.getBody();
		if (requestBody != null && requestBody.length > 0) {
			httpRequest.setEntity(new ByteArrayEntity(requestBody));
		}
		// Works on a copy so the per-request socket timeout does not change the invoker's config;
		// a timeout of zero or less keeps the invoker's default.
		RequestConfig.Builder requestConfigBuilder = RequestConfig.copy(this.defaultRequestConfig);
		if (request.getTimeout() > 0) {
			requestConfigBuilder.setSocketTimeout(request.getTimeout());
		}
		httpRequest.setConfig(requestConfigBuilder.build());
		CloseableHttpResponse httpResponse ;
		try {
			httpResponse = this.httpClient.execute(httpRequest);
		} catch (IOException e) {
			// Every IOException from execute, not only a timeout, is reported as
			// InvokeTimeoutException.
			throw new InvokeTimeoutException("IOException for " + uri, e);
		}
		response =	new HttpServiceResponse(httpResponse);
		return response;
	}
	
	public Map<String, String> getAddHeaders() {
		return defaultHeaders;
	}

	public void setAddHeaders(Map<String, String> addHeaders) {
		this.defaultHeaders = addHeaders;
	}
}
