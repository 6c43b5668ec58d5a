/*
 * Tests OAuth2Tools' Basic authorization decoding: a header it encodes decodes back to the same
 * pair, and malformed headers fail with 401 and the invalid-token code.
 */
package com.lanretro.platform.identity.oauth2;

import com.lanretro.platform.identity.constants.AuthStatusCode;
import com.lanretro.platform.identity.tokens.TokenException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class OAuth2ToolsTest {

    @Test
    void decodesBasicHeaderSplittingAtTheFirstColon() throws TokenException {
        // The secret holds a colon, so the decoder must split only at the first one.
        String header = OAuth2Tools.encodeBasicAuthorizationHeader("client-1", "pa:ss");
        // substring(6) drops "Basic ". The header is rebuilt with a lowercase scheme, extra spaces
        // and a trailing space, so decoding must ignore scheme case and surrounding whitespace.
        assertArrayEquals(new String[] {"client-1", "pa:ss"},
                OAuth2Tools.decodeBasicAuthorizationHeader("  basic  " + header.substring(6) + " "));
    }

    @Test
    void rejectsHeadersThatAreNotBasicCredentialsWith401() {
        String noColon = "Basic " + Base64.getEncoder().encodeToString("client".getBytes(StandardCharsets.UTF_8));
        // The cases are a missing header, another scheme, an extra word, text that is not Base64,
        // and decoded credentials without a colon.
        for (String header : Arrays.asList(null, "Bearer abc", "Basic a b", "Basic @@@", noColon)) {
            // The header is passed as the assertion message so a failure names the case.
            TokenException e = assertThrows(TokenException.class,
                    () -> OAuth2Tools.decodeBasicAuthorizationHeader(header), String.valueOf(header));
            assertEquals(401, e.getStatus());
            assertEquals(AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.value(), e.getCode());
        }
    }
}
