/*
 * Exception for a 404 Not Found. Each constructor passes HttpStatus.NOT_FOUND to ServiceException
 * with the message and an optional cause, code and developer message. ExceptionTools reports these
 * fields only when the code is non-zero or the message is non-blank.
 */
package com.lanretro.platform.servicelib.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(value= HttpStatus.NOT_FOUND, reason="Not Found")
public class NotFoundException extends ServiceException {
	private static final long serialVersionUID = 5058041927357804326L;

    public NotFoundException(String msg) {
        super(msg, HttpStatus.NOT_FOUND);
    }

    public NotFoundException(String msg, Throwable cause, int code, String developerMessage) {
        super(msg, HttpStatus.NOT_FOUND, cause, code, developerMessage);
    }

    public NotFoundException(String msg, int code, String developerMessage) {
        super(msg, HttpStatus.NOT_FOUND, code, developerMessage);
    }
}
