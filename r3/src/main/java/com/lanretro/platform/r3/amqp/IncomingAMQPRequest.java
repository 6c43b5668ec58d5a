/*
 * Adapts an incoming AMQP request message into an AbstractRequest so it can be routed like an HTTP
 * request. The path is taken from the x-rest-uri header plus an optional x-rest-querystring, and
 * the method from x-rest-verb. Every other message header is copied as an HTTP header. Accept,
 * Content-Type and Content-Encoding are then filled from x-rest-accept and the message properties
 * when the headers lack them. The body is kept as raw bytes until discardBody clears it.
 */
package com.lanretro.platform.r3.amqp;

import com.lanretro.platform.r3.request.AbstractRequest;
import com.lanretro.platform.r3.util.ReadOnlyOnceByteArrayEntity;
import com.lanretro.platform.r3.util.RequestUtil;

import java.util.StringJoiner;

import org.apache.http.HttpEntity;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.http.HttpHeaders;

public class IncomingAMQPRequest extends AbstractRequest {

    private byte[] body;

    /**
     * generate a getPathWithQuery string from the headers of an AMQP message
     */
    private static String getPathWithQueryFromMessage(final Message message) throws IllegalArgumentException {
        String uri;

        // the x-rest-uri contains the request path without the 'query string'
        // in contrast to HTTP, the querystring is passed (with a 'x-rest-querystring') in another header
        try {
            // A missing header makes get return null, and calling toString on it throws a
            // NullPointerException. That is reported as an IllegalArgumentException, which
            // propagates out of the constructor.
            uri = message.getMessageProperties().getHeaders().get("x-rest-uri").toString();
        } catch (NullPointerException e) {
            throw new IllegalArgumentException("The header x-rest-uri is missing");
        }
        // A relative value is anchored at the root. For example, "orders/1" becomes "/orders/1".
        if (!uri.startsWith("/")) {
            uri = "/" + uri;
        }

        // The separate query-string header is used only when the URI has no query of its own. "/a"
        // with "b=1" gives "/a?b=1", but "/a?x=2" keeps its own query and ignores the header.
        if (!uri.contains("?")) {
            // A missing query-string header defaults to an empty string and so adds nothing.
            String qs = message.getMessageProperties().getHeaders().getOrDefault("x-rest-querystring", "").toString();
            if (!qs.isEmpty()) {
                uri += "?" + qs;
            }
        }
        return uri;
    }

    private void fillInFromMessage(final Message message) throws IllegalArgumentException {
            HttpHeaders newHeaders = new HttpHeaders();

            // pathWithQuery, method and headers are inherited fields set here. A path failure
            // throws before any header is collected.
            pathWithQuery = getPathWithQueryFromMessage(message);

            MessageProperties messageProperties = message.getMessageProperties();

            // convert the message headers to standard HTTP headers
            messageProperties.getHeaders().forEach((k, v) -> {
                // The URI and query-string headers are already folded into pathWithQuery, so they
                // are not repeated as HTTP headers.
                if (k.equals("x-rest-uri")) {
                    return;
                }
                if (k.equals("x-rest-querystring")) {
                    return;
                }
                // The verb header sets the request method instead of becoming a header. When it is
                // absent, this method leaves method unset.
                if (k.equals("x-rest-verb")) {
                    method = v.toString();
                    return;
                }
                    // Each value is stringified, and add appends it to any earlier values under
                    // the same name.
                    newHeaders.add(k, v.toString());
            });


        // x-rest-accept stays as a header and is copied to Accept only when no explicit Accept
        // header came with the message.
        String xRestAccept = newHeaders.getFirst("x-rest-accept");
        if (xRestAccept != null) {
            if (!newHeaders.containsKey(HttpHeaders.ACCEPT)) {
                newHeaders.set(HttpHeaders.ACCEPT, xRestAccept);
            }
        }
        // An explicit Content-Type header takes precedence over the message property.
        String messageContentType = messageProperties.getContentType();
        if (messageContentType != null) {
            if (!newHeaders.containsKey(HttpHeaders.CONTENT_TYPE)) {
                newHeaders.set(HttpHeaders.CONTENT_TYPE, messageContentType);
            }
        }
        String messageContentEncoding = messageProperties.getContentEncoding();
        if (messageContentEncoding != null) {
            if (!newHeaders.containsKey(HttpHeaders.CONTENT_ENCODING)) {
                newHeaders.set(HttpHeaders.CONTENT_ENCODING, messageContentEncoding);
            }
        }

        headers = newHeaders;
    }

    public IncomingAMQPRequest(final Message message) throws IllegalArgumentException {
        fillInFromMessage(message);
        // The body is stored only after parsing succeeds, so a malformed message never yields an
        // instance.
        body = message.getBody();
    }

    @Override
    public String getProtocol() {
        return "amqp";
    }

    @Override
    protected HttpEntity getOriginalBody() {
        if (body != null) {
            // Each call wraps the same array in a new entity.
            return new ReadOnlyOnceByteArrayEntity(body);
        } else {
            return null;
        }
    }

    @Override
    public byte[] getBodyAsBytes(final long limit) {
        // The limit is not applied; the whole message body is returned.
        return body;
    }


    /**
     * Set a header in the request, overriding any previous values.
     */
    public void setHeader(final String name, final String value) {
        // Relies on headers having been assigned, which the constructor always does.
        headers.set(name, value);
    }

    @Override
    public void discardBody() {
        super.discardBody();
        // After this call, getOriginalBody and getBodyAsBytes both return null.
        body = null;
    }

    @Override
    public String description() {
        StringJoiner sj = new StringJoiner(" ");
        sj.add("in=AMQP");
        sj.add("verb=" + getMethod());
        // The path is passed through RequestUtil.truncateString with a limit of 50 to keep the
        // description short.
        sj.add("uri=" + RequestUtil.truncateString(getPathWithQuery(), 50));
        return sj.toString();
    }
}
