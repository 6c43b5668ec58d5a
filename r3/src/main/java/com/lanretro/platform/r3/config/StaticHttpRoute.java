package com.lanretro.platform.r3.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.lanretro.platform.r3.http.OutgoingHttpRequest;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpHeaders;

/**
 * One static HTTP route, read from r3-epmp-i.static-http-route-config.routes: the base URL of the
 * plain HTTP service, e.g. {"url":"http://127.0.0.1:9000","r3Route":"/assets"}. Requests whose path
 * starts with r3Route are sent to url followed by the request's own path and query.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StaticHttpRoute {

    private String url;
    private String r3Route;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getR3Route() {
        return r3Route;
    }

    public void setR3Route(String r3Route) {
        this.r3Route = r3Route;
    }

    public OutgoingHttpRequest buildRequest(final String method, final String pathWithQuery, final HttpHeaders headers)
            throws URISyntaxException {
        final String target = StringUtils.removeEnd(url, "/") + pathWithQuery;
        // Checked here so a bad URL surfaces as URISyntaxException rather than IllegalArgumentException.
        new URI(target);
        final OutgoingHttpRequest request = new OutgoingHttpRequest(target, method);
        request.addHeadersFromIncomingMessage(headers);
        return request;
    }
}
