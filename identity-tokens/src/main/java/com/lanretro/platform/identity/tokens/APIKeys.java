/*
 * Exchanges an API key for a token by sending a form-encoded client_credentials request as an AMQP
 * RPC to the identity request exchange, then reading the access token from the reply. The factory,
 * the optional broker addresses, the optional vhost list and a cache of open connections keyed by
 * vhost are static and guarded by the class lock. setAmqpConnectionFactory and destroy drop cached
 * connections before replacing the settings, while init only drops them. fromAPIKey opens a new
 * channel per call on a cached connection, maps transport failures to 503, and maps a reply
 * without status "200" or without an access token to 401.
 */
package com.lanretro.platform.identity.tokens;

import com.lanretro.platform.identity.constants.AuthStatusCode;
import com.lanretro.platform.identity.oauth2.OAuth2Tools;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Address;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.RpcClient;
import com.rabbitmq.client.RpcClientParams;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns an API key, an OAuth2 client id and secret sent as Basic authorization, into a {@link Token}.
 * The key is exchanged with the identity service over AMQP as an OAuth2 client_credentials grant
 * ({@code POST /oauth2/tokens}, form body {@code grant_type=client_credentials}) sent to the identity request exchange,
 * using the connection factory that {@link #setAmqpConnectionFactory} was last given. Until then API
 * keys are refused.
 */
public final class APIKeys {
    private static final Logger LOGGER = LoggerFactory.getLogger(APIKeys.class);

    static final String IDENTITY_REQUEST_EXCHANGE = "epmp.identity.request.exchange";
    static final String TOKENS_URI = "/oauth2/tokens";
    /**
     * Serves both as the request's per-message expiration and as the RPC client's wait, so a
     * request nobody consumes expires about when the caller gives up.
     */
    static final int REPLY_TIMEOUT_MILLIS = 15000;

    private static ConnectionFactory connectionFactory;
    /**
     * When null, connections go to the factory's own host and port.
     */
    private static Address[] addresses;
    /**
     * Only its nullness is checked: when null the vhost argument of fromAPIKey is ignored and
     * every call uses the factory's vhost.
     */
    private static String[] vhosts;
    /**
     * One open connection per vhost, made on first use and dropped when the factory changes.
     */
    private static final Map<String, Connection> connections = new HashMap<>();

    private APIKeys() {
    }

    /**
     * Keeps the factory and settings, so the next fromAPIKey reconnects lazily.
     */
    public static synchronized void init() {
        closeConnections();
    }

    public static synchronized void destroy() {
        closeConnections();
        connectionFactory = null;
        addresses = null;
        vhosts = null;
    }

    /**
     * With null addresses and vhosts the factory's own host, port and vhost are used.
     */
    public static synchronized void setAmqpConnectionFactory(final ConnectionFactory factory,
                                                             final Address[] amqpAddresses,
                                                             final String[] amqpVhosts) {
        // Cached connections are closed first so one made with the old factory or vhost can't be
        // returned again under the same key.
        closeConnections();
        connectionFactory = factory;
        addresses = amqpAddresses;
        vhosts = amqpVhosts;
    }

    /**
     * Throws 401 with the API-key-disabled code when no factory is set, 503 when the broker can't
     * be reached or the reply times out, and 401 with the unauthorized code when the identity
     * service refuses the key.
     */
    public static Token fromAPIKey(final String clientId, final String secret, final String sessionId,
                                   final String vhost) throws TokenException {
        final String form = "grant_type=client_credentials";
        // A null session id gives an empty query string. Otherwise the id is URL-encoded here and
        // also sent raw as its own header below.
        final String query = sessionId == null ? "" : "x-epmp-session-id=" + URLEncoder.encode(sessionId, StandardCharsets.UTF_8);
        final Map<String, Object> headers = new HashMap<>();
        headers.put("x-rest-verb", "POST");
        headers.put("x-rest-uri", TOKENS_URI);
        headers.put("x-rest-querystring", query);
        headers.put("x-rest-accept", "application/json");
        headers.put("Authorization", OAuth2Tools.encodeBasicAuthorizationHeader(clientId, secret));
        if (sessionId != null) {
            headers.put("x-epmp-session-id", sessionId);
        }
        // Delivery mode 1 is non-persistent. The expiration is the 15000 ms timeout as text, the
        // form AMQP requires.
        final AMQP.BasicProperties props = new AMQP.BasicProperties.Builder()
                .contentType("application/x-www-form-urlencoded")
                .deliveryMode(1)
                .expiration(Integer.toString(REPLY_TIMEOUT_MILLIS))
                .headers(headers)
                .build();

        final RpcClient.Response response;
        // try-with-resources closes the channel after each call, while the connection stays cached
        // for later calls.
        try (Channel channel = getConnection(vhost).createChannel()) {
            final RpcClient rpcClient = new RpcClient(new RpcClientParams().channel(channel)
                    .exchange(IDENTITY_REQUEST_EXCHANGE).routingKey("").timeout(REPLY_TIMEOUT_MILLIS));
            response = rpcClient.doCall(props, form.getBytes(StandardCharsets.UTF_8));
            rpcClient.close();
        } catch (TokenException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.warn("API key exchange with the identity service failed for client_id [{}]: {}", clientId, e.toString());
            throw new TokenException(AuthStatusCode.CODE_SERVICE_NOT_AVAILABLE.getReason(), e, 503,
                    AuthStatusCode.CODE_SERVICE_NOT_AVAILABLE.value(), "Identity service did not answer the API key request");
        }

        final String body = response.getBody() == null ? "" : new String(response.getBody(), StandardCharsets.UTF_8);
        // A reply may carry no headers at all, which leaves status null and leads to the 401
        // below.
        final Object status = response.getProperties().getHeaders() == null ? null
                : response.getProperties().getHeaders().get("x-rest-status");
        final String accessToken = OAuth2Tools.getOAuth2AccessToken(body);
        // The status is compared through toString, so a header sent as the number 200 or as the
        // text "200" both pass.
        if (status == null || !"200".equals(status.toString()) || accessToken == null) {
            throw new TokenException(AuthStatusCode.CODE_UNAUTHORIZED.getReason(), 401,
                    AuthStatusCode.CODE_UNAUTHORIZED.value(),
                    String.format("API key for client_id [%s] was refused (status %s)", clientId, status));
        }
        return new Token(accessToken);
    }

    /**
     * Synchronized so concurrent callers neither open two connections for one key nor interleave
     * the temporary vhost switch on the shared factory.
     */
    private static synchronized Connection getConnection(final String vhost) throws Exception {
        if (connectionFactory == null) {
            throw new TokenException(AuthStatusCode.CODE_APIKEY_DISABLED.getReason(), 401,
                    AuthStatusCode.CODE_APIKEY_DISABLED.value(), "No AMQP connection to the identity service is set");
        }
        // Example: with vhosts null and vhost "tenant-a", the key is the factory's vhost, such as
        // "/". With a vhost list set, the key is "tenant-a".
        final String key = (vhosts == null || vhost == null) ? connectionFactory.getVirtualHost() : vhost;
        Connection connection = connections.get(key);
        if (connection == null || !connection.isOpen()) {
            // The shared factory's vhost is swapped only for this connect and restored in finally,
            // even if newConnection throws.
            final String defaultVhost = connectionFactory.getVirtualHost();
            connectionFactory.setVirtualHost(key);
            try {
                connection = (addresses == null) ? connectionFactory.newConnection("r3-apikeys")
                        : connectionFactory.newConnection(addresses, "r3-apikeys");
            } finally {
                connectionFactory.setVirtualHost(defaultVhost);
            }
            connections.put(key, connection);
        }
        return connection;
    }

    /**
     * Not synchronized itself; every caller here is. A failed close is logged and skipped so the
     * remaining connections still close before the map is cleared.
     */
    private static void closeConnections() {
        for (Connection connection : connections.values()) {
            try {
                connection.close();
            } catch (Exception e) {
                LOGGER.debug("Closing API key connection failed: {}", e.toString());
            }
        }
        connections.clear();
    }
}
