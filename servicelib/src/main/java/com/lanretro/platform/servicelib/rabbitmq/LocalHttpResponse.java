package com.lanretro.platform.servicelib.rabbitmq;

import com.lanretro.platform.servicelib.main.ExceptionTools;

import javax.servlet.http.HttpServletResponse;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageDeliveryMode;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Converts HTTP response into RabbitMQ message format. Note the {@code response}
 * field may be a MockHttpServletResponse instance defined in test framework.
 * 
 */
public class LocalHttpResponse {

	private final HttpServletResponse response;
	private final byte[] body;

	/**
	 * Initializes fields of the class.
	 * 
	 * @param response java HTTP response object.
	 * @param body response body to be written in RabbitMQ message.
	 */
	public LocalHttpResponse(final HttpServletResponse response, final byte[] body) {
		this.response = response;
		this.body = body;
	}

    /**
     *
     * @param status request status
     * @param ex exception
     */
    public LocalHttpResponse(final HttpStatus status, final Exception ex) {
		// Used for requests that fail before dispatch. The body is a JSON error document without
		// stack trace.
		this.response = new MockHttpServletResponse();
		this.response.setStatus(status.value());
        this.response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        // This value, e.g. "400 BAD_REQUEST", is replaced by the numeric status in toMessage.
        this.response.setHeader("x-rest-status", status.toString());

        this.body = ExceptionTools.fromException(ex, status, false).getBytes();
    }

    /**
     * Converts HTTP response properties to RabbitMQ message format.
	 *
     * @param requestMessage contains original request metadata includes message-id & correlation-id
     * @return RabbitMQ message object.
     */
    public Message toMessage(Message requestMessage) {
		MessageProperties props = new MessageProperties();
		props.setDeliveryMode(MessageDeliveryMode.NON_PERSISTENT);
		props.setContentType(this.response.getContentType());

		// A response without a content type is sent as JSON.
		if(props.getContentType() == null)
			props.setContentType(MediaType.APPLICATION_JSON_VALUE);

		props.setContentEncoding(this.response.getCharacterEncoding());
		props.setContentLength(this.body.length);

		// Correlation and message ids are copied so the requester can match this reply to its
		// request.
		if(requestMessage.getMessageProperties().getCorrelationId() != null)
			props.setCorrelationId(requestMessage.getMessageProperties().getCorrelationId());

		props.setMessageId(requestMessage.getMessageProperties().getMessageId());

		// getHeader returns only the first value, so multi-valued response headers lose their
		// other values.
		for (String key : this.response.getHeaderNames()) {
			props.setHeader(key, this.response.getHeader(key));
		}

		// Set after the loop so the numeric status always overrides a copied x-rest-status header.
		props.setHeader("x-rest-status", String.valueOf(this.response.getStatus()));

		return new Message(this.body, props);
    }
}
