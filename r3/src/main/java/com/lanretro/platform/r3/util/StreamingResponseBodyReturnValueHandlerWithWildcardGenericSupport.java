/*
 * Widens Spring's streaming return-value handler so that a method declared to return
 * ResponseEntity is handled when its actual value is a ResponseEntity holding a
 * StreamingResponseBody. The actual value is read reflectively from the private returnValue field
 * of Spring's nested ConcurrentResultMethodParameter class.
 */
package com.lanretro.platform.r3.util;

import java.lang.reflect.Field;

import org.springframework.core.MethodParameter;
import org.springframework.http.ResponseEntity;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBodyReturnValueHandler;

public class StreamingResponseBodyReturnValueHandlerWithWildcardGenericSupport extends StreamingResponseBodyReturnValueHandler {

    private final Field returnValueField;

    public StreamingResponseBodyReturnValueHandlerWithWildcardGenericSupport() {
        try {
            // Resolving the class and field here makes a missing Spring internal fail at
            // construction rather than per request.
            Class<?> privateClass = Class.forName("org.springframework.web.servlet.mvc.method.annotation.ServletInvocableHandlerMethod$ConcurrentResultMethodParameter");
            this.returnValueField = privateClass.getDeclaredField("returnValue");
            this.returnValueField.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

    }

    @Override
    public boolean supportsReturnType(MethodParameter returnType) {
        if (!returnType.getParameterType().equals(ResponseEntity.class)) {
            return false;
        }

        try {
            // Field.get throws IllegalArgumentException when returnType is not a
            // ConcurrentResultMethodParameter, so other parameters fall through to false.
            Object returnValue = returnValueField.get(returnType);
            if (!(returnValue instanceof ResponseEntity)) {
                return false;
            }

            ResponseEntity<?> responseEntity = (ResponseEntity<?>) returnValue;
            return (responseEntity.getBody() instanceof StreamingResponseBody);
        }
        catch (IllegalAccessException|IllegalArgumentException e) {
            return false;
        }
    }
};
