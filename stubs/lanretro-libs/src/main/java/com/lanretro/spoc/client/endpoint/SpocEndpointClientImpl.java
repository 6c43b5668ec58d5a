package com.lanretro.spoc.client.endpoint;

import com.lanretro.spoc.client.SpocClientParams;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;

/**
 * Stand-in for the SPOC client library's HTTP long-poll endpoint client.
 * {@code GET <scheme>://<spocHost>/poll?entity=&channel=&revision=&duration=} answers 200 with
 * {@code {"revision":n,"payload":...}} once the entity's revision is above the one sent, or 204
 * when the duration passed without a change. NTLM proxies are not supported here.
 */
public class SpocEndpointClientImpl implements ISpocEndpointClient {

    private final SpocClientParams params;

    public SpocEndpointClientImpl(SpocClientParams params) {
        this.params = params;
    }

    @Override
    public SpocEntity poll(SpocEntity entity) throws SpocEndpointException {
        if (entity == null || entity.getEntityID() == null || entity.getEntityID().isEmpty()) {
            throw new SpocEndpointException(SpocEndpointException.StatusCode.INVALID_ENTITY, "No entity id");
        }
        HttpURLConnection connection = null;
        try {
            connection = open(entity);
            int status = connection.getResponseCode();
            if (status == HttpURLConnection.HTTP_NO_CONTENT) {
                return null;
            }
            if (status != HttpURLConnection.HTTP_OK) {
                throw new SpocEndpointException(SpocEndpointException.StatusCode.HTTP_ERROR, "SPOC answered " + status);
            }
            try (InputStream in = connection.getInputStream()) {
                JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                return entity.withNotification(json.getInt("revision"), json.optString("payload", null),
                        json.optString("apns", null), json.optString("gcm", null), json.optString("wns", null));
            }
        } catch (IOException ex) {
            throw new SpocEndpointException(SpocEndpointException.StatusCode.IO_ERROR, ex.getMessage(), ex);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private HttpURLConnection open(SpocEntity entity) throws IOException {
        String host = params.getSpocHost();
        String base = host.startsWith("http://") || host.startsWith("https://") ? host
                : (params.isUseHttpsForLongPoll() ? "https://" : "http://") + host;
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        URL url = new URL(base + "/poll?entity=" + URLEncoder.encode(entity.getEntityID(), StandardCharsets.UTF_8)
                + "&channel=" + entity.getChannel() + "&revision=" + entity.getRevision()
                + "&duration=" + params.getLongpollDuration());
        HttpURLConnection connection;
        if (params.getProxyHost() != null && !params.getProxyHost().isEmpty()) {
            connection = (HttpURLConnection) url.openConnection(
                    new Proxy(Proxy.Type.HTTP, new InetSocketAddress(params.getProxyHost(), params.getProxyPort())));
            if (params.getProxyUsername() != null && params.getProxyAuthType() != SpocClientParams.PROXY_CLIENT_AUTH_TYPE.NONE) {
                String credentials = params.getProxyUsername() + ":" + (params.getProxyPassword() == null ? "" : params.getProxyPassword());
                connection.setRequestProperty("Proxy-Authorization",
                        "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            }
        } else {
            connection = (HttpURLConnection) url.openConnection();
        }
        connection.setConnectTimeout(15000);
        connection.setReadTimeout((Math.max(params.getLongpollDuration(), 0) + 15) * 1000);
        if (params.getUserAgent() != null) {
            connection.setRequestProperty("User-Agent", params.getUserAgent());
        }
        return connection;
    }
}
