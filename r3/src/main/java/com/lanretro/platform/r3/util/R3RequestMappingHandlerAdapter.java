/*
 * Request mapping adapter that, after its normal setup, puts a wildcard-generic streaming-response
 * return value handler ahead of the default handlers.
 */
package com.lanretro.platform.r3.util;

import java.util.ArrayList;
import java.util.List;

import org.springframework.web.method.support.HandlerMethodReturnValueHandler;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerAdapter;

/**
 *  Local class to override and add streaming response.
 *
 */
public class R3RequestMappingHandlerAdapter extends RequestMappingHandlerAdapter {

    @Override
    public void afterPropertiesSet() {
        // This call builds the default handler list, so it must run before that list is read
        // below.
        super.afterPropertiesSet();

        List<HandlerMethodReturnValueHandler> existingValueHandlers = getReturnValueHandlers();

        List<HandlerMethodReturnValueHandler> newHandlers = new ArrayList<HandlerMethodReturnValueHandler>();

        // override Streaming
        newHandlers.add(new StreamingResponseBodyReturnValueHandlerWithWildcardGenericSupport());

    //add the existing
        newHandlers.addAll(existingValueHandlers);

        // Spring uses the first handler that supports a return type, so the custom handler takes
        // precedence over the defaults.
        setReturnValueHandlers(newHandlers);
    }
}
