package com.lanretro.platform.r3.util;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Utility to set logging context during a request flow 
 */
public class MDCUtil {
	
	private static final Logger logger = LoggerFactory.getLogger(MDCUtil.class);
	
	/**
	 * Creates MDC context from the headers received with the  
	 * response message received from the backend
	 * 
	 * @param headers message headers holding session, customer and domain ids
	 */
	public static void setMDCContextFromHeaders(final Map<String, Object> headers) {
		// Each key is always written, as "" when its header is absent, so values left by an
		// earlier flow on this thread are overwritten. A null map or null header value is logged,
		// and any keys already put stay set.
		try {
			MDC.put("sessionId", headers.containsKey("x-epmp-session-id") ? 
					headers.get("x-epmp-session-id").toString():"");
			MDC.put("customerId", headers.containsKey("x-epmp-customer-id") ? 
					headers.get("x-epmp-customer-id").toString():"");
			MDC.put("domainId", headers.containsKey("x-epmp-domain-id") ? 
					headers.get("x-epmp-domain-id").toString():"");
		} catch (Exception e) {
			logger.warn("Error populating MDC context from response message", e);
		}
	}
}
