/*
 * Holds the outcome of one asynchronous HTTP call: the client invokes one of the three callbacks,
 * and the caller polls isRequestReturned and then reads getResponse, which stays null after
 * failure or cancellation.
 */
package com.lanretro.platform.bridge.sepmclient;

import org.apache.http.HttpResponse;
import org.apache.http.concurrent.FutureCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// This class is used to receive async call back for http async client call.

public class AsyncRequestCallBackHandler implements FutureCallback<HttpResponse> {
    private static final Logger logger = LoggerFactory.getLogger(AsyncRequestCallBackHandler.class);

    private HttpResponse response = null;
    private volatile boolean returned = false;

    /**
     * response is written before the volatile returned flag, so a thread that sees returned as
     * true also sees the response.
     */
    public void completed(HttpResponse result) {
        response = result;
        returned = true;
    }

    public void failed(final Exception ex) {
        returned = true;
        logger.error("CallBackHandler exception: " + ex.getMessage());
    }

    public void cancelled() {
        returned = true;
        logger.error("CallBackHandler result: cancled!");
    }

    public HttpResponse getResponse() {
        return response;
    }

    public boolean isRequestReturned() {
        return returned;
    }
}
