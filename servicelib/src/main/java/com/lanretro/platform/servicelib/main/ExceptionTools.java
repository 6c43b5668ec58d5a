package com.lanretro.platform.servicelib.main;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.lanretro.platform.r3.commons.core.utils.Strings;
import com.lanretro.platform.identity.tokens.TokenException;
import com.lanretro.platform.servicelib.database.Document;
import com.lanretro.platform.servicelib.exception.ServiceException;

import java.util.UUID;

import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.util.HtmlUtils;

/**
 * Sets the HTTP status based on exception and sets error document
 *
 */
public final class ExceptionTools {

    // ################################ Members ##################################

    protected static final Logger LOGGER = LoggerFactory.getLogger(ExceptionTools.class);
    private static final HttpStatus DBHTTPSTATUSCODE = HttpStatus.BAD_GATEWAY;

    // ################################ Constructor(s) ##################################

    private ExceptionTools() {
    }

    // ################################ Methods ##################################

    /**
     * @param logger        logger to use in case of error
     * @param ex            exception to log
     * @param stackTrace    flag to include the stack trace
     * @return               Document with error info in it
     */
    public static Document handleException(final Logger logger, final Exception ex, final boolean stackTrace) {
        Document errorDocument = getErrorObject(ex, stackTrace);

        // Building the document already logs at info level with the error locator. This adds a
        // debug line with the client-facing message and status.
        logErrorDocument(logger, errorDocument);

        return errorDocument;
    }

    /**
     * Writes to a logger information about exception
     *
     * @param logger        logger to use in case of error
     * @param document      document containing exception information
     */
    public static void logErrorDocument(final Logger logger, final Document document) {
        logger.debug("Caught exception " + document.get("message") + ", returning HTTP status " + document.get("status"));
    }


    /**
     * returns http error code based on exception instance
     *
     * @param ex - Exception
     * @return - http error code
     */
    public static HttpStatus getHttpStatus(final Exception ex) {
        HttpStatus httpStatus;

        // Malformed JSON from either org.json or Jackson counts as a client error and maps to 400.
        if (ex instanceof JSONException || ex instanceof JsonProcessingException) {
            httpStatus = HttpStatus.BAD_REQUEST;

        } else if (ex instanceof ServiceException) {
            httpStatus = ((ServiceException) ex).getHttpStatus();

        } else if (ex instanceof TokenException) {
            // HttpStatus.valueOf throws IllegalArgumentException if the token's status is not a
            // known HTTP code.
            httpStatus = HttpStatus.valueOf(((TokenException) ex).getStatus());
        } else {
            // Any exception type not listed above is reported as 500.
            httpStatus = HttpStatus.INTERNAL_SERVER_ERROR;
        }

        return httpStatus;
    }


    /**
     * Creates JSON structure from java exception
     *
     * @param ex              - java exception
     * @param includeStacktrace   - flag for including stacktrace property
     * @return Document with JSON structure for java exception
     */
    public static Document getErrorObject(final Exception ex, final boolean includeStacktrace) {
        return getErrorObject(ex, getHttpStatus(ex), includeStacktrace);
    }

    /**
     * Returns JSON string from java exception
     *
     * @param e                 - java exception
     * @param status            - HTTP status to report
     * @param includeSTACKTRACE - flag for including stacktrace property
     * @return JSON string describing the exception
     */
    public static String fromException(final Exception e, final HttpStatus status, final boolean includeSTACKTRACE) {
        Document errorDoc = getErrorObject(e, status, includeSTACKTRACE);

        return errorDoc.toString();
    }

    /**
     * Creates JSON structure from java exception
     *
     * @param ex              - java exception
     * @param includeStacktrace   - flag for including stacktrace property
     * @param status          - HTTP status to report
     *
     * @return Document with JSON structure for java exception
     */
    public static Document getErrorObject(final Exception ex, final HttpStatus status, final boolean includeStacktrace) {
        Document document = new Document();

        document.putInt("status", status.value());
        String errorReferenceId = UUID.randomUUID().toString();

        // The client only sees the reason phrase and a random locator, e.g. "reason:Not Found
        // errorLocator:" followed by the UUID. The exception's own text is logged next to the same
        // locator so the two can be matched.
        String errorMsg = String.format("reason:%s errorLocator:%s", status.getReasonPhrase(), errorReferenceId);

        document.putString("message", errorMsg);
        LOGGER.info("Caught exception [{}], returning HTTP status [{}] with errorMsg:[{}]", getExceptionMessageWithSimpleClassName(ex), status.value(), errorMsg);

        if (includeStacktrace) {
            document.put("stack_trace", getStackTraceList(ex));
        }

        // A code of 0 or a blank developer message counts as undefined and is left out of the
        // document. Developer text is HTML-escaped before it goes into the response.
        if (ex instanceof ServiceException) {
            // java exception thrown was a ServiceException thrown by code
            ServiceException serviceException = (ServiceException) ex;

            //only add code/description if defined
            if (serviceException.getCode() != 0) {
                document.putInt("code", serviceException.getCode());
            }
            if (!Strings.isBlank(serviceException.getDeveloperMessage())) {
                document.putString("developer_message", encode(serviceException.getDeveloperMessage()));
            }

        } else if (ex instanceof TokenException) {
            TokenException tokenException = (TokenException) ex;
            //OAuth spec. error vs error_description
            document.put("error", encode(tokenException.getOriginalMessage()));
            if (tokenException.getCode() != 0) {
                document.putInt("code", tokenException.getCode());
            }
            if(!Strings.isBlank(tokenException.getDeveloperMessage())) {
                document.putString("error_description", encode(tokenException.getDeveloperMessage()));
            }
        }

        return document;
    }

    /**
     * Builds Document list from java exception's stack trace
     *
     * @param ex java exception
     * @return Document with list of java exception's stack traces
     */
    public static Document getStackTraceList(final Exception ex) {
        // The document starts from "[]" so the frames form a list in stack order, innermost first.
        // An exception with no frames yields an empty list.
        Document list = new Document("[]");

        StackTraceElement[] stackTraceElements = ex.getStackTrace();

        if (stackTraceElements != null && stackTraceElements.length > 0) {
            for (StackTraceElement stackTraceElement : stackTraceElements) {
                list.add(stackTraceElement.toString());
            }
        }

        return list;
    }

    private static String encode(final String message) {
            return HtmlUtils.htmlEscape(message);
    }

    /**
     *
     * @param ex Exception from which to extract info
     * @return name of exception's class and its cause with localized message appended at the end
     */
    private static String getExceptionMessageWithSimpleClassName(final Exception ex) {

        // A null exception gives null. With a cause and a message the result looks like
        // "IllegalStateException [IOException]: disk full".
        if (ex == null) {
            return null;
        }

        String s = ex.getClass().getSimpleName();

        final Throwable cause = ex.getCause();
        if (cause != null) {
            s = String.format("%s [%s]", s, cause.getClass().getSimpleName());
        }

        final String message = ex.getLocalizedMessage();
        if (message != null) {
            s += ": " + message;
        }

        return s;
    }
}
