package com.lanretro.platform.identity.oauth2;

import com.lanretro.platform.identity.constants.AuthStatusCode;
import com.lanretro.platform.identity.tokens.Token;
import com.lanretro.platform.identity.tokens.TokenException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collection of tools to format and handle OAuth2 HTTP Authorization header and response tokens.
 * <p>
 *      All methods in this class are thread safe.
 */
public final class OAuth2Tools {

    private static final Logger LOGGER = LoggerFactory.getLogger(OAuth2Tools.class);

    /**
     * JDK Base64 encoder and decoder instances are thread-safe, so one shared pair serves all
     * callers.
     */
    private static final Base64.Encoder base64Encoder = Base64.getEncoder();
    private static final Base64.Decoder base64Decoder = Base64.getDecoder();

    private OAuth2Tools(){}

    /**
     * Format a Bearer token authorization header value.
     * <p>If the specified {@code tokenId} already starts with 'Bearer' or 'Basic', then the
     * {@code tokenId} is returned as-is. The caller is to use the resulting String to set the
     * 'Authorization' HTTP header.</p>
     * @param tokenId A JWT token
     * @return 'Bearer ' + tokenId. Never null.
     */
    public static String formatAuthorizationHeader(final String tokenId){
        // The check ignores case and leading whitespace and is a plain prefix match, so no space
        // is required after the scheme. The original, untrimmed tokenId is returned. A null
        // tokenId throws NullPointerException.
        final String lowercaseToken = tokenId.trim().toLowerCase();
        if ( lowercaseToken.startsWith("Bearer".toLowerCase()) || lowercaseToken.startsWith("Basic".toLowerCase())) {
            return tokenId;
        }
        return "Bearer " + tokenId;
    }


    /**
     * Encode the specified {@code userId} and {@code password} values as a OAuth2 Basic authorization header value.
     * @param userId User or client-id
     * @param password Password for basic authentication
     * @return Valid OAuth2 Basic authorization header value. Never null.
     */
    public static String encodeBasicAuthorizationHeader(final String userId, final String password){
        // The decoder splits at the first colon, so only the password may contain ':'. Null values
        // are concatenated as the text "null".
        final String credentials = userId + ":" + password;
        // For example, "id" and "pw" give "id:pw", which becomes "Basic aWQ6cHc=".
        final String base64Credentials = base64Encoder.encodeToString(
                credentials.getBytes(StandardCharsets.UTF_8));
        return "Basic " + base64Credentials;
    }


    /**
     * Decode an Authorization header value that is assumed to be a Basic authentication header.
     * @param authHeader Basic authentication header value to decode.
     * @return An array of length 2, where the first element is the id, and the second is the password
     * @throws TokenException If {@code authHeader} is null or there was an error decoding the Basic
     * authentication header
     */
    public static String[] decodeBasicAuthorizationHeader(final String authHeader) throws TokenException {
        if (authHeader == null) {
            // Every rejection in this method uses HTTP 401 with the invalid_token code 303.
            throw new TokenException(
                    AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.getReason(),
                    401, AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.value(),
                    "No authorization scheme specified: Expected Basic");
        }
        // The header is trimmed and split on runs of whitespace, so "  Basic   abc " gives two
        // parts. An empty header gives one empty part and fails the length check.
        final String[] parts = splitWords(authHeader);
        if ((parts.length != 2) || !"Basic".equalsIgnoreCase(parts[0])) {
            throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.getReason(),
                    401,
                    AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.value(),
                    "Invalid authorization scheme: Expected Basic");
        }
        final String base64Credentials = parts[1];
        final String credentials;
        try {
            // Uses the standard Base64 alphabet, not the URL-safe one. Characters outside it raise
            // IllegalArgumentException, which is reported as a 401.
            credentials = new String(base64Decoder.decode(base64Credentials), StandardCharsets.UTF_8);
        } catch (final IllegalArgumentException iae) {
            throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.getReason(),
                    401,
                    AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.value(),
                    String.format("Failed to decode Base64 Basic Authorization header: [%s]", iae.getMessage()));
        }
        // Limit 2 splits only at the first colon: "a:b:c" gives ["a", "b:c"], and "id:" gives
        // ["id", ""]. Input with no colon gives one element and is rejected.
        final String[] idPassword = credentials.split(":", 2);
        if (idPassword.length != 2) {
            throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.getReason(),
                    401,
                    AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.value(),
                    "Invalid client_id:client_secret or user-id:password credentials format");
        }
        return idPassword;
    }


    /**
     * Same as: {@link #formatOidcAccessTokenResponse(String tokenId, String,int, String,String)} with
     * idTokenId set to null and scope set to null.
     * @param tokenId JWT access token
     * @param expiresIn Time delta (seconds) after which the access token expires
     * @param refreshTokenId JWT refresh token
     * @return OAuth2 access token response in JSON format. Never null.
     */
    public static String formatOAuth2AccessTokenResponse(final String tokenId, final int expiresIn,
                                                         final String refreshTokenId) {
        return formatOidcAccessTokenResponse(tokenId, null, expiresIn, refreshTokenId, null);
    }


    /**
     * Same as: {@link #formatOidcAccessTokenResponse(String tokenId, String,int, String,String)} with
     * idTokenId set to null.
     * @param tokenId JWT access token
     * @param expiresIn Time delta (seconds) after which the access token expires
     * @param refreshTokenId JWT refresh token
     * @param scope The scope associated with 'tokenId'
     * @return OAuth2 access token response in JSON format. Never null.
     */
    public static String formatOAuth2AccessTokenResponse(
            final String tokenId, final int expiresIn, final String refreshTokenId, final String scope) {
        return formatOidcAccessTokenResponse(tokenId, null, expiresIn, refreshTokenId, scope);
    }


    /**
     * Formats an OAuth 2.0 access-token-response as a JSON String as per RFC-6749 section 5.1.
     * @param tokenId JWT access token
     * @param idTokenId JWT Open Id Connect (OIDC) identity token
     * @param expiresIn Specifies the number of seconds before the access token expires
     * @param refreshTokenId JWT refresh token
     * @param scope The scope of the access request as described by 'tokenId'.
     *              The scope MAY be omitted if it is identical to the scope the client requested.
     * @return OAuth2 access token response in JSON format. Never null.
     */
    public static String formatOidcAccessTokenResponse(
            final String tokenId, final String idTokenId, final int expiresIn,
            final String refreshTokenId, final String scope){
        final JSONObject json = new JSONObject();
        // With org.json, putting a null value removes the key, so a null tokenId leaves
        // access_token out.
        json.put("access_token", tokenId);
        if (idTokenId != null) {
            json.put("id_token", idTokenId);
        }
        json.put("token_type", "Bearer");
        // The value is written exactly as given. getExpiresIn supplies a value already clamped to
        // zero or more.
        json.put("expires_in", expiresIn);
        if (refreshTokenId != null) {
            json.put("refresh_token", refreshTokenId);
        }
        if (scope != null) {
            json.put("scope", scope);
        }
        return json.toString();
    }


    /**
     * Format the specified access token for logging: the id of a Basic header, or the token
     * without its last dot-separated component.
     * @param accessToken JWT access token or Basic authorization header value
     * @return A loggable form of the specified token. Never null.
     */
    public static String formatOAuth2AccessTokenForLogging(final String accessToken) {
        if (accessToken == null) {
            return "isNull";
        }
        final String trimmedToken = accessToken.trim();
        if (trimmedToken.isEmpty()) {
            return "isEmpty";
        }
        // For a Basic header only the decoded id is returned and the password is discarded.
        if (trimmedToken.toLowerCase().startsWith("basic")) {
            try {
                final String[] basicHeader = decodeBasicAuthorizationHeader(trimmedToken);
                return basicHeader[0];
            } catch (final Exception e) {
                return trimmedToken;
            }
        }

        // Works on the untrimmed input. For a JWT, this drops the last dot-separated part, so
        // "a.b.c" becomes "a.b". A value with no dot is returned whole.
        final int indexOfLastComponent = accessToken.lastIndexOf(".");
        if (indexOfLastComponent == -1) {
            return accessToken;
        }
        return accessToken.substring(0, indexOfLastComponent);
    }


    /**
     * Extract the refresh token ID from a OAuth2 response in JSON format.
     * @param oAuth2Response String assumed to be a valid OAuth2 response.
     * @return Refresh token ID. Will be null if either the oAuth2Response parameter was not a valid JSON string
     * or if the response object did not contain a 'refresh_token'.
     */
    public static String getOAuth2RefreshToken(final String oAuth2Response) {
        try {
            final JSONObject json = new JSONObject(oAuth2Response);
            // optString with a null default returns null when the key is absent. Null or malformed
            // JSON input is caught below and also yields null.
            return json.optString("refresh_token", null);
        } catch (final Exception e) {
            return null;
        }
    }


    /**
     * Extract the access token ID from a OAuth2 response in JSON format.
     * @param oAuth2Response String assumed to be a valid OAuth2 response.
     * @return Access token ID. Will be null if either the oAuth2Response parameter was not a valid JSON string
     * or if the response object did not contain an 'access_token'.
     */
    public static String getOAuth2AccessToken(final String oAuth2Response) {
        try {
            final JSONObject json = new JSONObject(oAuth2Response);
            return json.optString("access_token", null);
        } catch (final Exception e) {
            return null;
        }
    }


    /**
     * Get number of seconds before the specified token expires. The result is clamped to be >= 0.
     * @param token Token to check expiration from.
     * @return Number of seconds before the specified token expires. Will be >= 0.
     */
    public static int getExpiresIn(final Token token){
        return getExpiresIn(token.getExpireDate());
    }


    /**
     * Get number of seconds before the specified {@code expirationDate} expires. The result is clamped to be >= 0.
     * @param expirationDate Date to check expiration from.
     * @return Number of seconds before the specified {@code expirationDate} expires. Will be >= 0.
     */
    public static int getExpiresIn(final Date expirationDate){
        // Integer division truncates toward zero: 1999 ms gives 1 and -500 ms gives 0. A past date
        // is clamped to 0. A null date throws NullPointerException.
        final int seconds = (int)((expirationDate.getTime() - new Date().getTime()) / 1000L);
        return Math.max(seconds, 0);
    }


    /**
     * Encode a OAuth2 identifier.
     * <p>
     *     This method constructs and returns an identifier with the following compound format:
     *     {@code <type>.<customer-id>.<domain-id>.<id>}
     * @param prefix String prefix (type) for the resulting identifier
     * @param customerId Customer id
     * @param domainId Domain id
     * @param id OAuth2 id
     * @return Formatted OAuth identifier. Never null.
     * @throws TokenException If customerId or domainId contains a dot character (.)
     */
    public static String encodeOAuth2Identifier(final String prefix, final String customerId, final String domainId,
                                                final String id) throws TokenException {
        // Dots are rejected here because the decoder splits at the first three dots. The final id
        // may contain dots: ("t", "c1", "d1", "x.y") encodes to "t.c1.d1.x.y" and decodes back to
        // the id "x.y". A null customerId or domainId throws NullPointerException.
        if (customerId.contains(".")){
            LOGGER.error("Encountered invalid customer-id (cannot contain '.') [{}]", customerId);
            throw new TokenException(AuthStatusCode.CODE_OAUTH2_SERVER_ERROR.getReason(),
                    500,
                    AuthStatusCode.CODE_OAUTH2_SERVER_ERROR.value(),
                    String.format("Invalid customerId format (cannot contain '.'): [%s]", customerId));
        }
        if (domainId.contains(".")){
            LOGGER.error("Encountered invalid domain-id (cannot contain '.') [{}]", domainId);
            throw new TokenException(AuthStatusCode.CODE_OAUTH2_SERVER_ERROR.getReason(),
                    500,
                    AuthStatusCode.CODE_OAUTH2_SERVER_ERROR.value(),
                    String.format("Invalid domainId format (cannot contain '.'): [%s]", domainId));
        }
        return prefix + '.' + customerId + '.' + domainId + '.' + id;
    }



    /**
     * Decode a oAuth2 identifier format: {@code <type>.<customer-id>.<domain-id>.<id>}
     * @param identifier OAuth2 identifier
     * @return Map with the following keys: [type, customer_id, domain_id, id].
     * Will be null if the specified identifier is null or not of the correct format.
     */
    public static Map<String, String> decodeOAuth2Identifier(final String identifier){
        if (identifier == null) {
            return null;
        }
        final Map<String, String> map = new HashMap<>();
        // Limit 4 puts everything after the third dot into id. Empty segments are kept, so "a...b"
        // gives type "a", empty customer and domain ids, and id "b". Fewer than three dots returns
        // null.
        final String[] parts = identifier.split("\\.", 4);
        if (parts.length != 4){
            return null;
        }
        map.put("type", parts[0]);
        map.put("customer_id", parts[1]);
        map.put("domain_id", parts[2]);
        map.put("id", parts[3]);
        return map;
    }


    /**
     * Check if the specified {@code token} is a oAuth2 access grant instance.
     * @param token Known token
     * @return true if the specified {@code token} has a client id, else false.
     */
    public static boolean isOAuth2AccessToken(final Token token){
        // Any token with a non-null client id counts, whatever its scope.
        return token.getClientId() != null;
    }


    /**
     * Returns true if the specified {@code token} is an OpenId Connect (OIDC) login access token, else false.
     * <p>
     * To qualify, the specified {@code token} must be an OAuth2 access token whose 'scope' is set
     * and contains both 'openid' and 'login'.
     * @param token Known token
     * @return true if the specified {@code token} is an OIDC login access token, else false.
     */
    public static boolean isOidcLoginAccessToken(final Token token){
        // Scope is checked for null first because splitWordsToSet throws on null.
        if ( (token.getScope() == null) || !isOAuth2AccessToken(token) ) {
            return false;
        }
        final Set<String> scopes = splitWordsToSet(token.getScope());
        // Scopes are whitespace-separated and matched case-sensitively, so "OpenID" does not
        // count.
        return scopes.contains("openid") && scopes.contains("login");
    }


    /**
     * Null input throws NullPointerException. A blank string yields a single empty element, not an
     * empty array.
     */
    public static String[] splitWords(final String s) {
        return s.trim().split("\\s+");
    }


    /**
     * Duplicate words collapse into one entry, and the order of words is not kept.
     */
    public static Set<String> splitWordsToSet(final String s) {
        return new HashSet<>(Arrays.asList(splitWords(s)));
    }
}
