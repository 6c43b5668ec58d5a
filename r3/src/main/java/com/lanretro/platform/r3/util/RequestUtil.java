/*
 * Static helpers for request proxying. They pick the client address from the X-Forwarded-For chain
 * by counting trusted hops from its right end, and check media types and charsets. They also read
 * an HTTP entity or a streaming response body into a byte array under a size limit, and encode
 * multi-valued query parameters as a JSON array. The remaining helpers bound or truncate
 * header-sized strings. No method keeps state between calls.
 */
package com.lanretro.platform.r3.util;

import com.lanretro.platform.r3.exception.EntityTooLargeException;
import com.lanretro.platform.r3.invokers.HttpEntityStreamingResponseBody;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONStringer;
import org.springframework.http.MediaType;
import org.springframework.web.servlet.mvc.method.annotation.StreamingResponseBody;

public class RequestUtil {

  private static final int DEFAULT_BUFFER_SIZE = 8192;
  public static final Set<String> HOP_BY_HOP_HEADERS =
      Stream.of("Connection", "keep-alive", "public", "proxy-authenticate", "Transfer-Encoding", "Upgrade")
      .map(String::toLowerCase)
      .collect(Collectors.toSet());

  /**
   * Walks the comma-separated chain from the rightmost entry and moves one step left per trusted
   * hop, stopping at the chain's start. For "a, b, c" with 2 hops it reads c, then b, and returns
   * b. With 5 hops it returns a. With zero hops, or a missing or blank header, it falls back to
   * the socket peer address.
   */
  public static String getClientIp(final HttpServletRequest request, int xForwardedForTrustedNumberOfHops) {
    String remoteAddress = null;
    // HttpServletRequest.getRemoteAddr returns a single entry as opposed to comma separated chain of ips present in X-FORWARDED-FOR header
    assert (request != null);
    String forwardedHeader = request.getHeader("X-FORWARDED-FOR");
    if (forwardedHeader != null) {
      forwardedHeader = forwardedHeader.trim();
    }
    if (!StringUtils.isEmpty(forwardedHeader)) {
      // The split pattern also removes whitespace around each comma. The earlier trim covers the
      // ends of the header.
      String[] xffArray = forwardedHeader.split("\\s*,\\s*");
      for (int i = xffArray.length - 1; i >= 0 && xForwardedForTrustedNumberOfHops > 0; i--,--xForwardedForTrustedNumberOfHops) {
        remoteAddress = xffArray[i];
      }
    }

    if (remoteAddress == null) {
      remoteAddress = request.getRemoteAddr();
    }
    return remoteAddress;
  }

  public static boolean isUrlencoded(MediaType mt) {
    if (mt == null) {
      return false;
    }
    return mt.includes(MediaType.APPLICATION_FORM_URLENCODED);
  }

  public static Charset getCharsetOrUtf8(MediaType mt) {
    if (mt == null) {
      return StandardCharsets.UTF_8;
    }
    Charset c = mt.getCharset();
    if (c == null) {
      return StandardCharsets.UTF_8;
    } else {
      return c;
    }
  }

  public static byte[] readEntityIntoBytesWithLimit(final HttpEntity entity, long limit) throws IOException, EntityTooLargeException {
    if (entity == null) {
      return null;
    }

    // A once-readable entity hands back its backing array directly without opening a stream. After
    // that entity has been consumed, this array is null.
    if (entity instanceof ReadOnlyOnceByteArrayEntity) {
      return ((ReadOnlyOnceByteArrayEntity) entity).getByteContent();
    }

    InputStream instream = entity.getContent();
    if (instream == null) {
      return null;
    }
    try {
      // The declared length is rejected up front. An unknown length is reported as -1, passes this
      // check and is enforced while reading.
      if (entity.getContentLength() > limit) {
        throw new EntityTooLargeException(entity.getContentLength(), limit);
      }
      // The declared length only sizes the initial buffer. An unknown length falls back to the
      // 8192-byte default.
      int capacity = (int)entity.getContentLength();
      if (capacity < 0) {
        capacity = DEFAULT_BUFFER_SIZE;
      }
      final ByteArrayBuffer buffer = new ByteArrayBuffer(capacity);
      final byte[] tmp = new byte[DEFAULT_BUFFER_SIZE];
      int l;
      while ((l = instream.read(tmp)) != -1) {
        // The running total is checked before appending, so nothing beyond the limit is buffered.
        // With a limit of 10, 8 bytes held and 5 just read, 13 > 10 throws.
        if (buffer.length() + l > limit) {
          throw new EntityTooLargeException(limit);
        }
        buffer.append(tmp, 0, l);
      }
      return buffer.toByteArray();
    } finally {
      // The stream is closed on every exit, including when the size check throws.
      instream.close();
    }
  }

  /**
   * Produces one single-key object per map entry, in the map's iteration order. For example,
   * {"a":["1","2"]} becomes [{"a":["1","2"]}].
   */
  public static String toJsonArrayString(final Map<String, Collection<String>> queryParameters) throws JSONException {
    JSONStringer stringer=new JSONStringer();
    stringer.array();
    queryParameters.forEach((k, values) -> {
      stringer.object();
      stringer.key(k);
      stringer.array();
      for (String it:values) {
        stringer.value(it);
      }
      stringer.endArray();
      stringer.endObject();
    });
    stringer.endArray();
    return stringer.toString();
  }

  /**
   * Validate SessionId header's size is within maxLength
   * @param sessionId - header's value
   * @param maxLength - maximum allowed length
   *
   * @return false if sessionId is not null and length of sessionId is greater than maxLength. True otherwise
   *
   */
  public static boolean validateSessionId(final String sessionId, final int maxLength)
  {
      return sessionId == null || sessionId.length() <= maxLength;
  }


  /**
   * Truncate the input string to a specified length.
   * Appends a semicolon (;) to the truncated string plus a count of the original length minus the truncated length.
   * @param s - string to truncate
   * @param endIndex - length to truncate
   * @return truncated string
   */
  public static String truncateString(final String s, int endIndex)
  {
    if (s == null) {
      return null;
    }

    int length = s.length();

    // Keeps endIndex-1 characters and appends the number of characters dropped counted from
    // endIndex. A 10-character string with endIndex 5 gives "abcd;5". An endIndex below 1 leaves
    // the string unchanged.
    if ((length > endIndex) && (endIndex >= 1)) {
      return s.substring(0, endIndex-1) + ";" + (length - endIndex);
    } else {
      return s;
    }
  }

  public static byte[] readStreamingResponseBodyIntoByteArrayWithLimit(StreamingResponseBody body, long streamingLimit) throws IOException, EntityTooLargeException {
    // Only bodies that wrap an HttpEntity can be converted, and they go through the same limited
    // entity reader. Any other body type raises a RuntimeException.
    if (body instanceof HttpEntityStreamingResponseBody) {
      return readEntityIntoBytesWithLimit(((HttpEntityStreamingResponseBody) body).getEntity(), streamingLimit);
    } else {
      throw new RuntimeException(String.format("Conversion of %s into byte[] is not implemented", body.getClass().getName()));
    }
  }
}
