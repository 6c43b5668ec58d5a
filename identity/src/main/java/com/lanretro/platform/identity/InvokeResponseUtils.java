package com.lanretro.platform.identity;

import com.lanretro.platform.invoke.InvokeException;
import com.lanretro.platform.invoke.InvokeResponse;
import com.lanretro.platform.servicelib.exception.BadRequestException;
import com.lanretro.platform.servicelib.exception.NotFoundException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

/**
 * Static helpers that map the status of an InvokeResponse onto the exceptions callers handle.
 */
public class InvokeResponseUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(InvokeResponseUtils.class);

    /**
     * Checks whether the request sent to a service succeeded or failed
     * 
     * @param response
     *            response of the request to verify
     * @param responseBody
     *            body of the response
     * @param allowRedirect
     *            whether a 3xx response is accepted
     * @throws InvokeException
     *             thrown when HTTP response from the request is a disallowed 3xx or a failure other than 4xx
     * @throws BadRequestException
     *             thrown when HTTP response from the request is 4xx (except 404)
     * @throws NotFoundException
     *             thrown when HTTP response from the request is 404 (Not found)
     */
    public static void verifyResponse(final InvokeResponse response, final String responseBody,
            final boolean allowRedirect) throws InvokeException, BadRequestException, NotFoundException {

        // HttpStatus.valueOf throws IllegalArgumentException for a code it does not define, before
        // any of the checks below run.
        HttpStatus httpStatus = HttpStatus.valueOf(response.getStatusCode());
        if (httpStatus.is2xxSuccessful()) {
            LOGGER.debug("Request sent to Service returned: Response [{}] ",
                    (responseBody != null) ? responseBody : "null");
            return;
        }
        // A 3xx is accepted only when the caller allows redirects. Otherwise it fails as
        // InvokeException, not as a client error.
        if (httpStatus.is3xxRedirection()) {
            if (allowRedirect) {
                return;
            }
            throw new InvokeException("Request sent to Service failed with HTTP status " + httpStatus.value());
        }
        // Response code is neither 2xx nor 3xx. Hence some kind of failure has occurred
        LOGGER.error("Request sent to Service failed: HTTP status [{}] response [{}]", httpStatus.value(),
                responseBody);

        // 404 is tested before the general 4xx branch. Reversing the order would turn not-found
        // into BadRequestException.
        if (httpStatus.value() == HttpStatus.NOT_FOUND.value()) {
            throw new NotFoundException("Not found");
        }
        if (httpStatus.is4xxClientError()) {
            throw new BadRequestException("Request sent to Service failed with HTTP status " + httpStatus.value());
        }
        // Every status not handled above, such as 5xx or 1xx, ends here.
        throw new InvokeException("Request sent to Service failed with HTTP status " + httpStatus.value());
    }
}
