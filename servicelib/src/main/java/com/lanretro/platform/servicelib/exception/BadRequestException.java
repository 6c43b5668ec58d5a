/*
 * Exception for a 400 Bad Request. Each constructor passes HttpStatus.BAD_REQUEST to
 * ServiceException with the message and an optional cause, numeric code and developer message.
 * ExceptionTools copies a non-zero code and a non-blank developer message into the error document.
 * The annotation gives Spring MVC the status and reason.
 */
package com.lanretro.platform.servicelib.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value= HttpStatus.BAD_REQUEST, reason="Bad Request")
public class BadRequestException extends ServiceException {
    private static final long serialVersionUID = 6549818192262729914L;

    public BadRequestException(String msg) {
        super(msg, HttpStatus.BAD_REQUEST);
    }

    public BadRequestException(String msg, Throwable cause) {
        super(msg, HttpStatus.BAD_REQUEST, cause);
    }

    public BadRequestException(String msg, Throwable cause, int code, String developerMessage) {
        super(msg, HttpStatus.BAD_REQUEST, cause, code, developerMessage);
    }

    public BadRequestException(String msg, int code, String developerMessage) {
        super(msg, HttpStatus.BAD_REQUEST, code, developerMessage);
    }
}
