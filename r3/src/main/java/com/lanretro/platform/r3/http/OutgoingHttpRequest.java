/*
 * An Apache HttpClient request whose method name is given at construction, so it can carry a body
 * under any verb. It copies headers from an incoming message, skipping a fixed set of names and
 * the hop-by-hop headers that RequestUtil defines.
 */
package com.lanretro.platform.r3.http;

import com.lanretro.platform.r3.util.RequestUtil;

import java.net.URI;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.springframework.http.HttpHeaders;

public class OutgoingHttpRequest extends HttpEntityEnclosingRequestBase {

    private final String methodName;

    /**
     * The names are lowercased once here, and lookups also lowercase the header name, so matching
     * ignores case. The client sets Host and Content-Length itself, so copied values could clash
     * with them.
     */
    public static final Set<String> IGNORED_HEADERS = Stream.of(
            "Host",
            "Content-Length",
            "x-rest-accept",
            "x-rest-uri",
            "x-rest-verb",
            "x-rest-querystring",
            "x-rest-queryparams")
            .map(String::toLowerCase)
            .collect(Collectors.toSet());

    public OutgoingHttpRequest(final String uri, String methodName) {
        setURI(URI.create(uri));
        this.methodName = methodName;
    }

    @Override
    public String getMethod() {
        return methodName;
    }

    /**
     * For each header that is not skipped, every value is added as a separate header line, so
     * repeated values are kept in order.
     */
    public void addHeadersFromIncomingMessage(final HttpHeaders headers) {
        headers.forEach((header, values) -> {
            String hLower = header.toLowerCase();
            if (IGNORED_HEADERS.contains(hLower)) {
                return;
            }
            if (RequestUtil.HOP_BY_HOP_HEADERS.contains(hLower)) {
                return;
            }
            for (String value : values) {
                addHeader(header, value);
            }
        });
    }
}
