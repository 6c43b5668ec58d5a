package com.lanretro.platform.servicelib;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Utilities for manipulating URIs.
 */
public final class URITools {
    private URITools() {
    }

    /**
     * Gets the last element of the path
     *
     * @throws URISyntaxException
     */
    public static String getLastPathComponent(String uri) throws URISyntaxException {
        // Malformed input throws URISyntaxException.
        URI parsedUri = new URI(uri);
        String path = parsedUri.getPath();

        /* Strip trailing slashes */
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        int i = path.lastIndexOf('/');
        if (i >= 0) {
            path = path.substring(i + 1);
        }

        return path;
    }

    /**
     * Return the path of the URI.
     *
     * @return This could be ""
     * @throws URISyntaxException
     */
    public static String getPath(String uri) throws URISyntaxException {
        URI parsedUri = new URI(uri);
        return parsedUri.getPath();
    }

    /**
     * Returns a map of all parameters in the URL
     */
    public static Map<String, String> getParameterMap(String url, Charset charset) throws URISyntaxException {
        Map<String, String> parameterMap = new HashMap<String, String>();

        URI uri = new URI(url);
        // Only the query part is read. For a repeated name the last value wins, e.g. ?a=1&a=2
        // gives a=2.
        List<NameValuePair> queryParams = URLEncodedUtils.parse(uri, charset);

        if (!queryParams.isEmpty()) {
            for (NameValuePair entry : queryParams) {
                if (entry.getValue() != null) {
                    parameterMap.put(entry.getName(), entry.getValue());
                } else {
                    // Parameters without a value map to an empty string.
                    parameterMap.put(entry.getName(), "");
                }
            }
        }

        return parameterMap;
    }
}
