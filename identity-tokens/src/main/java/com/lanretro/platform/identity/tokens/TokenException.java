package com.lanretro.platform.identity.tokens;

/**
 * Generic {@link Exception} which specifies an HTTP status code to be given in an 'HTTP' response,
 * as well as ProblemDetails code and developerMessage to use when generating a 'ProblemDetails'
 * response.
 *
 * This exception does not extend {@link javax.ws.rs.WebApplicationException}, but rather provides
 * a status code that the code that uses this class may follow as appropriate for its needs.
 *
 * @see javax.ws.rs.WebApplicationException
 */
public class TokenException extends Exception {
    /**
     * Defaults to 400 when no status is given, except in the constructors that take one
     * explicitly.
     */
    private final int status;
    private final int code;
    private final String developerMessage;

    public TokenException(final String msg) {
        this(msg, (Throwable)null);
    }

    public TokenException(final String msg, final Throwable cause) {
        this(msg, cause, 400);
    }

    public TokenException(final String msg, final int status) {
        this(msg, (Throwable)null, status);
    }

    public TokenException(final String msg, final Throwable cause, final int status) {
        this(msg, cause, status, 0, null);
    }

    /**
     * The int here is the ProblemDetails code, not the HTTP status. The status stays 400.
     */
    public TokenException(final String msg, final int code, final String developerMessage) {
        this(msg, null, code, developerMessage);
    }

    public TokenException(final String msg, final Throwable cause, final int code, final String developerMessage) {
        this(msg, cause, 400, code, developerMessage);
    }

    public TokenException(final String msg, final int status, final int code, final String developerMessage) {
        this(msg, null, status, code, developerMessage);
    }

    /**
     * Every constructor ends here. Those without a code use 0 and a null developer message.
     */
    public TokenException(final String msg, final Throwable cause, final int status, final int code, final String developerMessage) {
        super(msg, cause);
        this.status = status;
        this.code = code;
        this.developerMessage = developerMessage;
    }

    public int getStatus() {
        return status;
    }

    public int getCode() {
        return code;
    }

    public String getDeveloperMessage() {
        return developerMessage;
    }

    @Override
    public String getMessage() {
        String msg = super.getMessage();
        if (developerMessage != null && !developerMessage.isEmpty()) {
            if (msg == null) {
                msg = developerMessage;
            } else {
                msg = msg + " - " + developerMessage;
            }
        }
        return msg;
    }

    public String getOriginalMessage() {
        return super.getMessage();
    }

    @Override
    public String getLocalizedMessage() {
        return super.getMessage();
    }
}
