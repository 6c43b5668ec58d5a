/*
 * Static helpers that build AMQP reply messages in the REST-over-AMQP convention. The status
 * travels twice: as the string header x-rest-status and as the integer header status. The error
 * builders serialize a RESTError to UTF-8 JSON. Every builder ends in buildMessage, which sets
 * content type, encoding and length only when there is a body.
 */
package com.lanretro.platform.r3.amqp;

import com.lanretro.platform.r3.util.RESTError;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.http.HttpStatus;
import org.springframework.util.Assert;

public class MessageBuilder {

    /**
     * build an error response message from throwable
     */
    public static Message buildErrorResponse(final Throwable throwable, final Boolean stacktraceEnabled) {
        // The status is always 500, whatever the throwable. The message is taken from getMessage
        // and the developer message from the class name, for example "IOException: Unhandled
        // server error".
        RESTError restError = new RESTError.Builder()
            .setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value())
            .setMessage(throwable.getMessage())
            .setException(throwable)
            .setStacktraceEnabled(stacktraceEnabled)
            .setDeveloperMessage(throwable.getClass().getSimpleName() + ": Unhandled server error")
            .build();
        return buildErrorResponse(restError);
    }

    public static Message buildErrorResponse(final RESTError restError) {
        // Spring's Assert throws IllegalArgumentException when the status is missing. For example,
        // status 404 becomes header x-rest-status "404" and header status 404.
        Assert.notNull(restError.getStatus(), "status code must not be null");
        MessageProperties responseProperties = new MessageProperties();
        responseProperties.getHeaders().put("x-rest-status", Integer.toString(restError.getStatus().value()));
        responseProperties.getHeaders().put("status", restError.getStatus().value());
        return buildMessage(responseProperties, restError.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    public static Message buildResponse(final HttpStatus httpStatus) {
        MessageProperties responseProperties = new MessageProperties();
        responseProperties.getHeaders().put("x-rest-status", Integer.toString(httpStatus.value()));
        responseProperties.getHeaders().put("status", httpStatus.value());
        return buildMessage(responseProperties, null);
    }

    public static Message buildResponse(final Message serviceReplyMessage) {
        Map<String, Object> replyHeaders = serviceReplyMessage.getMessageProperties().getHeaders();
        // notEmpty rejects a null map as well as an empty one.
        Assert.notEmpty(replyHeaders, "replyHeaders must not be null");
        Assert.isTrue(replyHeaders.containsKey("x-rest-status"),
            "status field must be one of the header fields");
        MessageProperties responseProperties = new MessageProperties();
        // All reply headers are copied, including x-rest-status in its original form.
        for (Map.Entry<String, Object> entry : replyHeaders.entrySet()) {
            responseProperties.getHeaders().put(entry.getKey(), entry.getValue());
        }
        // The status header is derived by parsing x-rest-status. For example, "201" gives status
        // 201, while a non-numeric value throws NumberFormatException.
        responseProperties.getHeaders().put("status", Integer.parseInt(replyHeaders.get("x-rest-status").toString()));
        // Only headers are copied from the reply, so content type, encoding and length come from
        // buildMessage and not from the reply's properties.
        return buildMessage(responseProperties, serviceReplyMessage.getBody());
    }

    public static Message buildMessage(final MessageProperties messageProperties, final byte[] messageBody) {
        Message message;
        // Every non-null body is labelled as UTF-8 JSON, whatever its actual content. The length
        // is the byte count of the array.
        if (messageBody != null) {
            messageProperties.setContentType("application/json");
            messageProperties.setContentEncoding(StandardCharsets.UTF_8.name());
            messageProperties.setContentLength(messageBody.length);
            message = new Message(messageBody, messageProperties);
        } else {
            message = new Message(null, messageProperties);
        }
        return  message;
    }
}
