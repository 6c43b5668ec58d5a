package com.lanretro.epmpclient;

import com.lanretro.epmpclient.token.BearerToken;
import com.mashape.unirest.http.HttpMethod;
import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.JsonNode;
import com.mashape.unirest.http.exceptions.UnirestException;
import com.mashape.unirest.request.HttpRequestWithBody;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the EPMP client library: one request to the EPMP cloud with the customer and
 * domain headers, a content type (JSON unless set) and a bearer token. Each asJson()/asString()
 * sends a fresh request on the global Unirest client, so the proxy set on it applies.
 */
public class EPMPClient {

    public static final String HEADER_CUSTOMER_ID = "x-epmp-customer-id";
    public static final String HEADER_DOMAIN_ID = "x-epmp-domain-id";

    private final HttpMethod method;
    private final String url;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String body;

    public EPMPClient(HttpMethod method, String url) {
        this.method = method;
        this.url = url;
        headers.put("Content-Type", "application/json");
        headers.put("Accept", "application/json");
    }

    public void setCustomerId(String customerId) {
        setHeader(HEADER_CUSTOMER_ID, customerId);
    }

    public void setDomainId(String domainId) {
        setHeader(HEADER_DOMAIN_ID, domainId);
    }

    public void setContentType(String contentType) {
        setHeader("Content-Type", contentType);
    }

    public void setAuthToken(BearerToken token) {
        setHeader("Authorization", token == null || token.getAccessToken() == null ? null : "Bearer " + token.getAccessToken());
    }

    public EPMPClient body(String body) {
        this.body = body;
        return this;
    }

    public HttpResponse<JsonNode> asJson() throws UnirestException {
        return request().asJson();
    }

    public HttpResponse<String> asString() throws UnirestException {
        return request().asString();
    }

    private HttpRequestWithBody request() {
        HttpRequestWithBody request = new HttpRequestWithBody(method, url).headers(headers);
        if (body != null && method != HttpMethod.GET && method != HttpMethod.HEAD) {
            request.body(body);
        }
        return request;
    }

    private void setHeader(String name, String value) {
        if (value == null) {
            headers.remove(name);
        } else {
            headers.put(name, value);
        }
    }
}
