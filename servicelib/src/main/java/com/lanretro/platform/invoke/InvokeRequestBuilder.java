/*
 * Builds InvokeRequests with standard platform headers. Every overload delegates to the last one
 * and fills defaults: application/json for content type and accept, a fixed User-Agent, an empty
 * service queue, and no extra headers unless given. That method encodes the body and adds accept,
 * content type, queue, authorization, customer, domain and user-agent headers. Extra headers then
 * override those, the session header is set last, and InvokeRequest.setHeaders lowercases every
 * name.
 */
package com.lanretro.platform.invoke;

import com.lanretro.platform.r3.commons.core.utils.Strings;
import com.lanretro.platform.identity.oauth2.OAuth2Tools;
import com.lanretro.platform.servicelib.exception.BadRequestException;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.MDC;
import org.springframework.util.CollectionUtils;

/**
 * Builder Class for Invoke Request.
 */
public class InvokeRequestBuilder {
	public static InvokeRequest buildInvokeRequest( final String tokenId, final String verb,final String customerId , 
												final String domainId,final String sessionId ,
												final String uri, final String body) throws BadRequestException {
		String contentType = "application/json";
		String acceptValue = "application/json";
		String userAgent = "EPMP/1.0.0.0/Web//PlatformServices";
		return buildInvokeRequest(contentType, acceptValue, "", tokenId,
				userAgent, verb, customerId, domainId, sessionId, null, uri, body);
	}

	public static InvokeRequest buildInvokeRequest( final String tokenId, final String verb,final String customerId , 
			final String domainId,final String sessionId ,
			final String uri, final String body ,final Map<String, String> addheaders) throws BadRequestException {
		String contentType = "application/json";
		String acceptValue = "application/json";
		String userAgent = "EPMP/1.0.0.0/Web//PlatformServices";
		return buildInvokeRequest(contentType, acceptValue, "", tokenId,
				userAgent, verb, customerId, domainId, sessionId, addheaders, uri, body);
	}
	/**
	 * Unlike the next overload, takes no service queue and passes an empty one.
	 */
	public static InvokeRequest buildInvokeRequest(final String contentType,final String acceptValue,
			final String tokenId,final String userAgent,final String verb,final String customerId , 
			final String domainId,final String sessionId ,final String uri, final String body) throws BadRequestException {

		return buildInvokeRequest(contentType, acceptValue, "", tokenId, userAgent, verb, customerId, domainId, sessionId, null, uri, body);
	}

	public static InvokeRequest buildInvokeRequest(final String contentType,final String acceptValue,final String serviceQueue,
			final String tokenId,final String userAgent,final String verb,final String customerId , 
			final String domainId,final String sessionId ,final String uri, final String body) throws BadRequestException {
		return buildInvokeRequest(contentType, acceptValue, serviceQueue, tokenId,
				userAgent, verb, customerId, domainId, sessionId, null, uri, body);				
	}

	public static InvokeRequest buildInvokeRequest(final String contentType,final String acceptValue,final String serviceQueue,
			final String tokenId,final String userAgent,final String verb,final String customerId , 
			final String domainId,final String sessionId ,final Map<String, String> addHeaders ,final String uri, final String body) throws BadRequestException {

		Map<String, String> headers = new HashMap<>(); 
		InvokeRequest request = null;
		try {
			// The body is UTF-8 encoded; a null body stays null.
			byte[] requestBody = body == null ? null : body.getBytes("UTF-8");
			request = new InvokeRequest(verb, uri, requestBody);
			// These two are stored even when their argument is null.
			headers.put("x-rest-accept", acceptValue);
			headers.put("content-type", contentType);
			// AMQPInvoker uses x-rest-queue as the routing key, so it is only set when a queue is
			// named.
			if (!Strings.isBlank(serviceQueue)) {
				headers.put("x-rest-queue", serviceQueue);
			}
			// Each of these optional headers is skipped when its value is null.
			if (tokenId != null) {
				headers.put("Authorization", OAuth2Tools.formatAuthorizationHeader(tokenId));
			}
			if (customerId != null) {
				headers.put("x-epmp-customer-id", customerId);
			}
			if (domainId != null) {
				headers.put("x-epmp-domain-id", domainId);
			}
			if (userAgent != null) {
				headers.put("User-Agent", userAgent);
			}
			/**
			 * add any additional headers
			 */
			if (!CollectionUtils.isEmpty(addHeaders)) {
				// Extra headers replace built-in ones whatever the case they are spelled in.
				addHeaders.forEach((header, headerValue) -> {
					// An extra header "CONTENT-TYPE" = "text/xml" removes the built-in
					// "content-type", and after lowercasing in setHeaders the request holds
					// "content-type" = "text/xml".
					headers.keySet().removeIf(key -> key.equalsIgnoreCase(header));
					String s = headers.put(header, headerValue);
				});
			}

			//if sessionid is explicitly passed use that and move on
			if ( ! Strings.isBlank(sessionId) ) {
				// Runs after the extra headers, so an explicit session ID beats any session header
				// passed in addHeaders.
				headers.keySet().removeIf(key -> key.equalsIgnoreCase("x-epmp-session-id"));
				headers.put("x-epmp-session-id", sessionId);
			}
			//if not, we will get it from logging context, and set it
			else {
				// With no explicit ID, the logging context's sessionId, if present, also overrides
				// addHeaders; if it is absent, any session header from addHeaders is kept.
				String loggingContextSessionId = MDC.get("sessionId");
				if (loggingContextSessionId != null) {
					headers.keySet().removeIf(key -> key.equalsIgnoreCase("x-epmp-session-id"));
					headers.put("x-epmp-session-id", loggingContextSessionId);
				}
			}
			request.setHeaders(headers);
		} catch (UnsupportedEncodingException e) {
			throw new BadRequestException("Invalid Request", e);
		}
		return request;
	}
}
