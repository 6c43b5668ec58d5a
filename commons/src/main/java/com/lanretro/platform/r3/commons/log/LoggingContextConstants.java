/*
 * Keys under which the access-logging interceptor stores session, customer, domain, token and
 * client ids in the SLF4J MDC.
 */
package com.lanretro.platform.r3.commons.log;

public class LoggingContextConstants {
	public static final String MDC_KEY_SESSION_ID = "sessionId";
	public static final String MDC_KEY_CUSTOMER_ID = "customerId";
	public static final String MDC_KEY_DOMAIN_ID = "domainId";
	public static final String MDC_KEY_JTI = "jti";
	public static final String MDC_KEY_CLIENT_ID = "clientId";
}
