/*
 * Authenticates asset-service principals (devices, accounts, installed products) by checking a
 * submitted password against the hash stored on the principal that the asset service client
 * returns. After construction, init builds a map of password encoders keyed by the configured
 * algorithm names and creates the password handler, so init must run before any password check.
 * The four-argument authenticate requires a credential field, looks up the principal through the
 * client and hands it to the six-argument overload. That overload tries impersonation, then id
 * token validation, then the password hash. verifyPassword picks the encoder the stored hash names
 * and, when that differs from the current algorithm, re-saves the password in the background once
 * it matches.
 */
package com.lanretro.platform.identity.asset;

import com.lanretro.platform.r3.commons.core.utils.Strings;
import com.lanretro.platform.identity.config.IdentityConfig;
import com.lanretro.platform.identity.constants.AuthStatusCode;
import com.lanretro.platform.identity.idp.ImpersonatableIdp;
import com.lanretro.platform.identity.tokens.TokenException;
import com.lanretro.platform.servicelib.IPasswordEncoder;
import com.lanretro.platform.servicelib.PBKDFEncoder;
import com.lanretro.platform.servicelib.PrivilegeSet;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class AssetIdentityProvider extends ImpersonatableIdp {
    private static final Logger LOGGER = LoggerFactory.getLogger(AssetIdentityProvider.class);

    /**
     * Keyed by trimmed algorithm name; written only in init and read by verifyPassword, both for
     * the current algorithm and for the algorithm a stored hash names.
     */
    private final Map<String, IPasswordEncoder> passwordEncoders = new ConcurrentHashMap<>();

    private final AssetServiceClient assetServiceClient;
    /**
     * Assigned in init rather than the constructor, so it stays null until the post-construct step
     * has run.
     */
    private AssetPasswordHandler assetPasswordHandler;

    /**
     * Constructor
     * 
     * @param identityConfig
     * @param assetServiceClient
     */
    public AssetIdentityProvider(final IdentityConfig identityConfig,
            final AssetServiceClient assetServiceClient) {
        super(identityConfig);
        this.assetServiceClient = Objects.requireNonNull(assetServiceClient, "assetServiceClient");
    }

    @PostConstruct
    public void init() {
        String supportedAlgorithms = identityConfig.getPeSupportedAlgorithms();
        if (!Strings.isBlank(supportedAlgorithms)) {
            // Example: "A, ,B" gives "A", " " and "B"; the blank entry only logs an error, and the
            // other two are stored under keys "A" and "B".
            String[] algorithms = StringUtils.commaDelimitedListToStringArray(supportedAlgorithms);
            for (String algorithm : algorithms) {
                if (!Strings.isBlank(algorithm)) {
                    passwordEncoders.put(algorithm.trim(), new PBKDFEncoder(algorithm));
                } else {
                    LOGGER.error("One of the supported algorithms for password encoding is empty");
                }
            }
        } else {
            LOGGER.error("The list of supported algorithms for password encoding is empty");
        }
        assetPasswordHandler = new AssetPasswordHandler(assetServiceClient);
    }

    @Override
    public String getName() {
        return "asset";
    }

    @Override
    public boolean handlesUri(final String uri) {
        // Only URIs under this prefix are routed to this provider.
        return uri.startsWith("/v1/mdr/");
    }

    @Override
    public boolean isAuthoritativeForRequest(final JSONObject request) {

        // see if the super implementation finds any patterns that we support
        if (super.isAuthoritativeForRequest(request)) {
            return true;
        }

        // an asset request contains certain fields. If so, we process this request.
        return request.has("device") || request.has("olp_account_id") || request.has("installed_product");
    }

    @Override
    public JSONObject getStatus() {
        JSONObject status = new JSONObject();
        status.put("idprovider_id", getName());
        try {
            status.put("asset_service", assetServiceClient.getStatus());
        } catch (TokenException e) {
            // On failure the exception text takes the place of the status object, so the lookup
            // below still finds a JSON object under "asset_service".
            status.put("asset_service", new JSONObject().put("exception", e.toString()));
        }

        JSONObject idpStatus = status.getJSONObject("asset_service");
        // Overall health is the "mdrOverall" value reported by the asset service, or 0 when it is
        // absent, as it always is after an exception.
        status.put("health", idpStatus.optInt("mdrOverall", 0));
        return status;
    }

    @Override
    public JSONObject lookupSecurityPrincipal(String customerId, String domainId, String sessionId,
            JSONObject request, final HttpHeaders httpHeaders) throws TokenException {
        return assetServiceClient.getTargetSPWithPrivileges(customerId, domainId, sessionId, request,
                httpHeaders);
    }

    @Override
    public PrivilegeSet getSecurityPrincipalPrivileges(String customerId, String domainId, String sessionId,
            JSONObject principal, String scope, final HttpHeaders httpHeaders) throws TokenException {
        return assetServiceClient.getPrivilegeSet(customerId, domainId, sessionId, principal, scope,
                httpHeaders);
    }

    @Override
    public JSONObject authenticate(String customerId, String domainId, String sessionId, JSONObject request,
            final HttpHeaders httpHeaders) throws TokenException {
        // A request must carry at least one credential field before any lookup is made; otherwise
        // it is rejected with 400.
        if (!(request.has("password") || request.has("token") || request.has("id_token"))) {
            throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.getReason(),
                    new Exception("Asset request has no password/token/id_token"), 400,
                    AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.value(),
                    "No Security Principal found or credentials do not match");
        }
        return authenticate(customerId, domainId, sessionId, request,
                lookupSecurityPrincipal(customerId, domainId, sessionId, request, httpHeaders), httpHeaders);
    }

    @Override
    public JSONObject authenticate(final String customerId, final String domainId, final String sessionId,
            final JSONObject request, final JSONObject principal, final HttpHeaders httpHeaders)
            throws TokenException {
        // Checks run in a fixed order: impersonation, then id token, then password hash; the first
        // one that passes returns the principal unchanged.
        if (impersonationRequestedAndAuthorized(customerId, domainId, sessionId, request, principal)) {
            return principal;
        }

        if (principalValidatedByIdToken(request, principal)) {
            return principal;
        }

        // A null principal, or one without a stored hash, returns null, meaning this provider did
        // not authenticate it.
        if (principal != null && principal.has("_password_hash")) {
            String principalUri = principal.optString("uri");
            // The principal URI is needed for logging and for the password upgrade, so a blank one
            // returns null before any password check.
            if (Strings.isBlank(principalUri)) {
                LOGGER.warn("Error in getting Principal Uri for {}", principal.toString());
                return null;
            }
            // The request is tagged with this provider's name before verification, and the tag
            // stays even if verification throws.
            request.put("idprovider_id", this.getName());
            verifyPassword(customerId, domainId, sessionId, principal, request, httpHeaders);
            return principal;
        }
        return null;
    }

    private void verifyPassword(final String customerId, final String domainId, final String sessionId,
            final JSONObject principal, final JSONObject request, final HttpHeaders httpHeaders)
            throws TokenException {
        final String passwordHash = principal.getString("_password_hash");
        if (Strings.isBlank(passwordHash)) {
            LOGGER.warn("Empty password hash returned for {} at {}", principal.optString("email"),
                    principal.getString("uri"));
            // A blank stored hash can never match, so it is treated as denied access (401) with
            // the same message as a wrong password.
            throw new TokenException(AuthStatusCode.CODE_OAUTH2_ACCESS_DENIED.getReason(),
                    new Exception("Asset service returned empty password hash"), 401,
                    AuthStatusCode.CODE_OAUTH2_ACCESS_DENIED.value(),
                    "No Security Principal found or credentials do not match");
        }

        IPasswordEncoder passwordEncoder = passwordEncoders.get(identityConfig.getPeCurrentAlgorithm());
        if (passwordEncoder == null) {
            LOGGER.error("Cannot get password encoder {} for {} at {}",
                    identityConfig.getPeCurrentAlgorithm(), principal.optString("email"),
                    principal.getString("uri"));
            // The encoder for the current algorithm must be registered, even when the stored hash
            // names a different algorithm that is registered; otherwise this fails with 500.
            throw new TokenException("Failed to get current password encoder",
                    500, AuthStatusCode.CODE_OAUTH2_SERVER_ERROR.value(),
                    String.format("Default encoder: %s", identityConfig.getPeCurrentAlgorithm()));
        }
        IPasswordEncoder passwordEncoderForAlgorithm = null;
        String password;
        boolean passwordMatches;
        try {
            // The current encoder reads the algorithm name out of the stored hash. Example:
            // current "A", hash names "B" and "B" is registered, so B's encoder checks the
            // password and an upgrade is marked; if "B" is not registered, A's encoder is used and
            // no upgrade follows.
            String algorithm = passwordEncoder.getAlgorithm(passwordHash);
            if (!Strings.isBlank(algorithm) && !algorithm.equalsIgnoreCase(
                    identityConfig.getPeCurrentAlgorithm())) // the hash was made with an algorithm other than the current one
            {
                passwordEncoderForAlgorithm = passwordEncoders.get(algorithm);
                if (passwordEncoderForAlgorithm != null) {
                    passwordEncoder = passwordEncoderForAlgorithm;
                }
            }
            // A token-only request has no "password", so getString throws here and the catch below
            // turns that into a 400.
            password = request.getString("password");
            passwordMatches = passwordEncoder.isEqual(password, passwordHash);
        } catch (Exception e) {
            LOGGER.warn("Failed to invoke password encoder {} for {} at {}", e.getMessage(),
                    principal.optString("email"), principal.getString("uri"));
            // Any failure while reading the hash algorithm, reading the password or comparing
            // becomes a 400, not an access-denied.
            throw new TokenException(e.getMessage(), e, 400, "Password encoder failed");
        }

        if (!passwordMatches) {
            LOGGER.info("Password mismatch for {} at {}", principal.optString("email"),
                    principal.getString("uri"));
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Password mismatch for {} {}",
                        principal.optString("email"), principal.getString("uri"));
            }
            // A mismatch gives the same generic message as the other denials, so callers cannot
            // tell which check failed.
            throw new TokenException(AuthStatusCode.CODE_OAUTH2_ACCESS_DENIED.getReason(),
                    new Exception("Asset request did not match password"), 401,
                    AuthStatusCode.CODE_OAUTH2_ACCESS_DENIED.value(),
                    "No Security Principal found or credentials do not match");
        }
        // Non-null only when the hash used a different, registered algorithm and the password
        // matched; the plaintext is then passed on so the asset service can store it again.
        if (passwordEncoderForAlgorithm != null) {
            LOGGER.warn("Attempting to upgrade password for {} at {}",
                    principal.optString("email"), principal.getString("uri"));
            assetPasswordHandler.updatePassword(customerId, domainId, sessionId, principal.getString("uri"),
                    password, httpHeaders);
        }
    }
}
