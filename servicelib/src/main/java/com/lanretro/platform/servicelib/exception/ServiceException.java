/*
 * A checked exception that carries the reply status for a failed service call. Every constructor
 * delegates to the five-argument one, and the shorter ones fill in the defaults: status
 * INTERNAL_SERVER_ERROR when none is given, no cause, code 0 and a null developer message.
 */
package com.lanretro.platform.servicelib.exception;

import org.springframework.http.HttpStatus;

/**
 * An error a service reports to its caller, with the HTTP status to answer, an optional error code
 * (0 = none) and an optional developer message.
 */
public class ServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    private final HttpStatus httpStatus;
    private final int code;
    private final String developerMessage;

    /**
     * For example, new ServiceException("x") yields status 500, code 0, a null cause and a null
     * developer message.
     */
    public ServiceException(String msg) {
        this(msg, HttpStatus.INTERNAL_SERVER_ERROR);
    }

    public ServiceException(String msg, Throwable cause) {
        this(msg, HttpStatus.INTERNAL_SERVER_ERROR, cause);
    }

    public ServiceException(String msg, HttpStatus httpStatus) {
        this(msg, httpStatus, null, 0, null);
    }

    public ServiceException(String msg, HttpStatus httpStatus, Throwable cause) {
        this(msg, httpStatus, cause, 0, null);
    }

    public ServiceException(String msg, HttpStatus httpStatus, int code, String developerMessage) {
        this(msg, httpStatus, null, code, developerMessage);
    }

    public ServiceException(String msg, HttpStatus httpStatus, Throwable cause, int code, String developerMessage) {
        super(msg, cause);
        // No argument is checked, so a null status is stored and returned as is.
        this.httpStatus = httpStatus;
        this.code = code;
        this.developerMessage = developerMessage;
    }

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }

    public int getCode() {
        return code;
    }

    public String getDeveloperMessage() {
        return developerMessage;
    }
}
