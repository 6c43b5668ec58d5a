package com.lanretro.platform.servicelib;

import com.lanretro.platform.servicelib.main.ExceptionTools;

import org.springframework.http.HttpStatus;

/**
 * Builds the JSON bodies that controllers and the AMQP listener answer with.
 */
public final class JSONResponseBodyBuilder {

    private JSONResponseBodyBuilder() {
    }

    /**
     * @return the error document for the exception (see ExceptionTools.getErrorObject)
     */
    public static String fromException(final Exception e, final HttpStatus status, final boolean includeStackTrace) {
        return ExceptionTools.fromException(e, status, includeStackTrace);
    }

    public static String fromException(final Exception e, final HttpStatus status) {
        return fromException(e, status, false);
    }

    /**
     * @param json a JSON object in text form
     * @return the body to answer with
     */
    public static String fromJSONObject(final String json) {
        return json;
    }

    /**
     * @return an empty body
     */
    public static String fromNothing() {
        return "";
    }
}
