package com.lanretro.platform.r3.commons.amqp.client;

import com.lanretro.platform.r3.commons.amqp.utils.MessageBuilder;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.UUID;

import org.apache.http.entity.ContentType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.core.RabbitTemplate;

/**
 * Sends a REST-style request over AMQP and waits for the reply. The verb, path, query and chosen
 * HTTP headers travel as message headers, and the body as JSON bytes.
 */
public class AmqpReqClient {

    private static final Logger logger = LoggerFactory.getLogger(AmqpReqClient.class);
    //RPC Server URI properties
    private static final String EPMPUSERAGENT = "EPMP/1.0.0.0/Web//PlatformServices";
    private static final String DEFAULT_ENCODING = "UTF-8";
    private static final String prefix = "x-rest-";
    private static final String queryString = "x-rest-querystring";
    private static final String XEPMPCUSTOMERID = "x-epmp-customer-id";
    private static final String XEPMPDOMAINID = "x-epmp-domain-id";
    private static final String XEPMPSESSIONID = "x-epmp-session-id";
    private static final String OAUTH2_AUTHORIZATION_HEADER = "Authorization";
    private static final String USERAGENT = "User-Agent";

    private static final String OAUTH2_AUTHORIZATION_SCHEME_BASIC = "Basic";
    private static final String OAUTH2_AUTHORIZATION_SCHEME_BEARER = "Bearer";


    private final RabbitTemplate rabbitTemplate;

    /**
     * Constructor for create amqpReqClient.
     *
     * @param rabbitTemplate rabbitTemplate
     */

    public AmqpReqClient(final RabbitTemplate rabbitTemplate) {
        this.rabbitTemplate = rabbitTemplate;
    }

    /**
     * Sends and receive message from service. This method is blocking call.
     *
     * @param serviceExchange serviceExchange
     * @param tokenId         Authorization header for HTTP like security policies
     * @param verb            GET, POST, DELETE, PUT, HEAD, OPTIONS
     * @param customerId      X-EPMP-CUSTOMER-ID
     * @param domainId        X-EPMP-DOMAIN-ID
     * @param sessionId       X-EPMP-SESSION-ID
     * @param uri             request uri
     * @param body            request message body
     * @return Message
     * @throws Exception Exception
     */
    public Message sendAndReceiveMessage(final String serviceExchange, final String tokenId, final String verb,
                                         final String customerId, final String domainId,
                                         final String sessionId, final String uri, final String body) throws Exception {
        // Same call with the fixed platform User-Agent string filled in.
        return sendAndReceiveMessage(serviceExchange, tokenId, EPMPUSERAGENT, verb, customerId,
                domainId, sessionId, uri, body);
    }


    /**
     * Sends and receive message from service. This method is blocking call.
     *
     * @param serviceExchange serviceExchange
     * @param tokenId         Authorization header for HTTP like security policies
     * @param userAgent       User-Agent
     * @param verb            GET, POST, DELETE, PUT, HEAD, OPTIONS
     * @param customerId      X-EPMP-CUSTOMER-ID
     * @param domainId        X-EPMP-DOMAIN-ID
     * @param sessionId       X-EPMP-SESSION-ID
     * @param uri             request uri
     * @param body            request message body
     * @return Message
     * @throws Exception Exception
     */
    public Message sendAndReceiveMessage(final String serviceExchange, final String tokenId,
                                         final String userAgent, final String verb,
                                         final String customerId, final String domainId,
                                         final String sessionId, final String uri,
                                         final String body) throws Exception {
        // Throws URISyntaxException for a malformed uri. Only the path and raw query are used;
        // scheme, host and fragment are dropped.
        URI uriObj = new URI(uri);

        // Create unique Ids
        String msgId = UUID.randomUUID().toString();
        // The correlation id equals the message id, so each request carries one fresh UUID for
        // both.
        // createDefault already sets the content type and Accept header, and setMessageBody sets
        // the content type again along with the content length. Both setRequestAccept calls write
        // the same x-rest-accept header, and the later one wins.
        Message message = MessageBuilder.createDefault()
                .setMessageId(msgId)
                .setRequestAccept("application/json")
                .setContentEncoding(DEFAULT_ENCODING)
                .setCorrelationIdString(msgId)
                .setRequestVerb(verb)
                .setHeader(MessageBuilder.MessageHeaders.R3_URI.value(), uriObj.getPath())
                .setRequestAccept(ContentType.APPLICATION_JSON.getMimeType())
                .setTimestamp(new Date())
                .setMessageBody((body != null) ? body.getBytes(DEFAULT_ENCODING) : "".getBytes(DEFAULT_ENCODING),
                        "application/json")
                .build();
        // The query stays percent-encoded, unlike the decoded path. For example,
        // "/v1/items?q=a%20b" gives the path "/v1/items" and the query "q=a%20b". No header is set
        // when the uri has no "?".
        if (uriObj.getRawQuery() != null) {
            message.getMessageProperties().setHeader(queryString, uriObj.getRawQuery());
        }
        // Each optional header is set only for a non-null argument, so absent values are left out
        // rather than sent as null. They are added to the built message's properties after build.
        if (tokenId != null) {
            message.getMessageProperties().setHeader(OAUTH2_AUTHORIZATION_HEADER,
                    formatAuthorizationHeader(tokenId));
        }
        if (customerId != null) {
            message.getMessageProperties().setHeader(XEPMPCUSTOMERID, customerId);
        }
        if (domainId != null) {
            message.getMessageProperties().setHeader(XEPMPDOMAINID, domainId);
        }
        if (userAgent != null) {
            message.getMessageProperties().setHeader(USERAGENT, userAgent);
        }
        if (sessionId != null) {
            message.getMessageProperties().setHeader(XEPMPSESSIONID, sessionId);
        }

        // The routing key is empty, so delivery depends on the exchange's bindings. This blocks
        // until a reply arrives or the template's reply timeout passes, in which case null is
        // returned.
        return rabbitTemplate.sendAndReceive(serviceExchange, "", message);
    }


    /**
     * Convert RPC service response Message to String.
     *
     * @param message service returned response message.
     * @return String message body
     * @throws Exception when message body has UnsupportedEncoding
     */
    public String messageResponse(final Message message) throws Exception {
        // Returns null for a null reply, such as after a reply timeout.
        if (message != null && message.getBody() != null) {
            String enc = message.getMessageProperties().getContentEncoding();
            // A missing encoding and ISO-8859-1 are both read as UTF-8, so a reply labelled
            // ISO-8859-1 is decoded as UTF-8.
            if (enc == null || enc.equals(StandardCharsets.ISO_8859_1.name())) {
                enc = StandardCharsets.UTF_8.name();
            }
            return new String(message.getBody(), enc);
        }
        logger.warn("Message or message body is null");
        return null;
    }


    /**
     * Adds the "Bearer " scheme unless the token already starts with "bearer" or "basic", ignoring
     * case and leading spaces. For example, "abc" becomes "Bearer abc", while " Basic xyz" is
     * returned unchanged and untrimmed. The test is a plain prefix, so a raw token whose text
     * begins with those letters is also left as is. A null token throws, so callers must check for
     * null first.
     */
    private static String formatAuthorizationHeader(final String tokenId) {
        return (tokenId.trim().toLowerCase().startsWith(OAUTH2_AUTHORIZATION_SCHEME_BEARER.toLowerCase())
                || tokenId.trim().toLowerCase().startsWith(OAUTH2_AUTHORIZATION_SCHEME_BASIC.toLowerCase()))
                ? tokenId : OAUTH2_AUTHORIZATION_SCHEME_BEARER + " " + tokenId;
    }


}
