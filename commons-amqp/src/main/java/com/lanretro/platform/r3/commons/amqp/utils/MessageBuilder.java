package com.lanretro.platform.r3.commons.amqp.utils;

import java.net.URI;
import java.util.Date;

import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;

/**
 * MessageBuilder is used to build a amqp message.
 */
public class MessageBuilder {

    /**
     * MessageBuilder.MessageHeaders is used to define headers for a amqp message.
     */
    public enum MessageHeaders {

        /**
         * AmqpReqClient uses its own string constants for the customer, domain and query headers,
         * so renaming these values does not change what that client sends.
         */
        X_EPMP_CUSTOMER_ID("x-epmp-customer-id"),
        X_EPMP_DOMAIN_ID("x-epmp-domain-id"),
        R3_VERB("x-rest-verb"),
        R3_URI("x-rest-uri"),
        R3_QUERY_STRING("x-rest-querystring"),
        R2_ACCEPT("x-rest-accept");
        private final String value;

        /**
         * Set the message header name.
         *
         * @param value message header name
         */
        private MessageHeaders(final String value) {
            this.value = value;
        }

        /**
         * Return the message header name.
         * @return message header name
         */
        public String value() {
            return value;
        }
    }

    /**
     * There is one properties object per builder. build hands this same instance to every Message
     * it creates, so setters called after build also change messages built earlier.
     */
    private final MessageProperties messageProperties = new MessageProperties();
    /**
     * Stays null until setMessageBody is called, so calling build before that gives a message with
     * a null body.
     */
    private byte[] messageBody;

    /**
     * Return a new {@link MessageBuilder} instance.
     *
     * @return messageBuilder
     */
    public static MessageBuilder createDefault() {
        // These are defaults that later setters may replace; setMessageBody overwrites the content
        // type.
        MessageBuilder messageBuilder = new MessageBuilder();
        messageBuilder.setContentType("application/json")
                .setAccept("application/json");
        return messageBuilder;
    }

    /**
     * Return a new Message based on the configuration of this builder.
     * @return message
     */
    public Message build() {
        return new Message(this.messageBody, this.messageProperties);
    }

    /**
     * Set the ContentType property on the message.
     * @param contentType contentType
     * @return MessageBuilder.
     */
    public MessageBuilder setContentType(final String contentType) {
        this.messageProperties.setContentType(contentType);
        return this;
    }

    /**
     * Set the ContentEncoding property on the message.
     * @param contentEncoding contentEncoding
     * @return MessageBuilder.
     */
    public MessageBuilder setContentEncoding(final String contentEncoding) {
        this.messageProperties.setContentEncoding(contentEncoding);
        return this;
    }

    /**
     * Set the MessageId property on the message.
     * @param messageId messageId
     * @return MessageBuilder.
     */
    public MessageBuilder setMessageId(final String messageId) {
        this.messageProperties.setMessageId(messageId);
        return this;
    }

    /**
     * Set the CorrelationId property on the message.
     * @param correlationId correlationId
     * @return MessageBuilder
     */
    public MessageBuilder setCorrelationIdString(final String correlationId) {
        this.messageProperties.setCorrelationId(correlationId);
        return this;
    }

    /**
     * Set the Timestamp property on the message.
     * @param date in timestamp format
     * @return MessageBuilder
     */
    public MessageBuilder setTimestamp(final Date date) {
        this.messageProperties.setTimestamp(date);
        return this;
    }

    /**
     * Set the Expiration property on the message.
     * @param expiration message will be expired after this time.
     * @return MessageBuilder
     */
    public MessageBuilder setExpiration(final long expiration) {
        // Stored as the decimal string AMQP expects, which RabbitMQ reads as milliseconds. For
        // example, 30000 is stored as "30000".
        this.messageProperties.setExpiration(Long.toString(expiration));
        return this;
    }

    /**
     * Set the ReplyTo property on the message.
     * @param replyQueueName replyQueueName
     * @return MessageBuilder
     */
    public MessageBuilder setReplyTo(final String replyQueueName) {
        this.messageProperties.setReplyTo(replyQueueName);
        return this;
    }

    /**
     * Set the User-Agent property on the message.
     * @param userAgent userAgent
     * @return MessageBuilder
     */
    public MessageBuilder setUserAgent(final String userAgent) {
        this.messageProperties.getHeaders().put("User-Agent", userAgent);
        return this;
    }

    /**
     * Set the Authorization property on the message.
     * @param authorization authorization
     * @return MessageBuilder
     */
    public MessageBuilder setAuthorization(final String authorization) {
        this.messageProperties.getHeaders().put("Authorization", authorization);
        return this;
    }

    /**
     * Set the Accept property on the message.
     * @param accept accept
     * @return MessageBuilder
     */
    public MessageBuilder setAccept(final String accept) {
        this.messageProperties.getHeaders().put("Accept", accept);
        return this;
    }

    /**
     * Set a header on the message.
     * @param key key
     * @param value value
     * @return MessageBuilder
     */
    public MessageBuilder setHeader(final String key, final Object value) {
        // Replaces any earlier value under the same key, so the last write wins.
        this.messageProperties.getHeaders().put(key, value);
        return this;
    }

    /**
     * Set message body.
     * @param messageBody message body
     * @param contentType msg contentType
     * @return MessageBuilder
     */
    public MessageBuilder setMessageBody(final byte[] messageBody, final String contentType) {
        // The array is kept, not copied, and its length becomes the content length. A null array
        // throws NullPointerException.
        this.messageBody = messageBody;
        this.messageProperties.setContentLength(messageBody.length);
        this.messageProperties.setContentType(contentType);
        return this;
    }

    public MessageBuilder setCustomerId(final String customerId) {
        this.messageProperties.getHeaders().put(MessageHeaders.X_EPMP_CUSTOMER_ID.value(), customerId);
        return this;
    }

    public MessageBuilder setDomainId(final String domainId) {
        this.messageProperties.getHeaders().put(MessageHeaders.X_EPMP_DOMAIN_ID.value(), domainId);
        return this;
    }

    public MessageBuilder setRequestVerb(final String requestVerb) {
        this.messageProperties.getHeaders().put(MessageHeaders.R3_VERB.value(), requestVerb);
        return this;
    }

    public MessageBuilder setRequestUri(final URI uri) {
        // The path is stored decoded while the query stays raw, so "/a%2Fb?x=%20" stores "/a/b"
        // and "x=%20". With no "?", no query header is written and any existing one is left in
        // place.
        this.messageProperties.getHeaders().put(MessageHeaders.R3_URI.value(), uri.getPath());
        if (uri.getRawQuery() != null) {
            this.messageProperties.getHeaders().put(MessageHeaders.R3_QUERY_STRING.value(), uri.getRawQuery());
        }
        return this;
    }

    public MessageBuilder setRequestAccept(final String requestAccept) {
        this.messageProperties.getHeaders().put(MessageHeaders.R2_ACCEPT.value(), requestAccept);
        return this;
    }

}
