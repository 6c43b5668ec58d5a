package com.lanretro.platform.r3.commons.log;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation can be used to mark method for advised logging by AccessLoggingInterceptor class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Documented
public @interface AccessLogging {
    // array of PII(personally identifiable information) parameter names and optional configuration of their field names
    // all PII data is omitted from log messages
    // field names follow the parameter name after ';' and are separated by ','
    // example of multiple PII entries: {"theKOAuthAccessToken;access_token,refresh_token", "theTokenDetails;roles,de,country"},
    // in this example following fields of theKOAuthAccessToken parameter are marked as PII data: 'access_token', 'refresh_token'.
    String[] piiName() default { "" };

    // array of names of parameters with sensitive data
    // all parameters from the list are formatted for logging as access tokens instead of being logged as is
    String[] accessTokens() default {};


    // Read session id and other context from request or message arguments
    boolean processSessionId() default false;

    // If returning Json Object
    boolean processJsonObject() default false;
}
