package com.lanretro.platform.identity.tokens;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JOSEObjectType;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.JWSVerifier;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.lanretro.platform.identity.constants.AuthStatusCode;
import com.lanretro.platform.identity.oauth2.OAuth2Tools;
import com.lanretro.platform.identity.util.DateTools;
import com.lanretro.platform.identity.util.TokenIdentifiers;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulates all of the attributes of an IDP token.
 * Contains methods for encoding, decoding, validating,
 * signing and veryfying the token
 */
public final class Token
{
    private static final Logger LOGGER = LoggerFactory.getLogger(Token.class);

    // Current version of the spec
    private static final int CURRENT_VERSION = 1;

    /**
     * Compact serialized JWT. It is null for a locally built token until sign() sets it.
     */
    private String id;                          // JWT encoded token
    private final String issuer;                // The issuer of the token

    private Set<String> privilegeSet;           // Token privileges set
    private final String uri;                   // URI of token
    private final String ownerUri;              // Owner URI of token
    private final String customerId;            // Customer ID binding
    private final String domainId;              // Domain ID binding
    private Set<String> managedDomainSet;	// Set of managed domains of this user
    private final String clientId;              // Allows for different clients for same SP
    private final String impersonatorCustomerId; // The customer ID of the impersonator
    private final String impersonatorDomainId;  // The domain id of the impersonator
    private final String impersonatorUri;       // The uri of the impersonator
    private final String scope;                 // Additional scope-based restrictions
    private final String allowIP;
    private TokenValidator alternateTokenValidator;// Specific token validator for this type of token

    private final Date expireDate;              // The date the token expires
    private final Date createDate;              // The date the token was created
    private SignedJWT signedJWT;                // Signed JWT Object
    private String signature;                   // Base-64 encoded signature
    private String jti;
    /**
     * Cached digest of id. It is cleared by sign() and read through getHash.
     */
    private volatile String hash;
    private String keyId;                       // the key id used to create the signature
    private final int version;                  // The token version
    // Role per privilege
    private String epmpServiceUserRole;
    // Refresh token jti
    private String refreshTokenJti;             // refresh token jti
    private String audience;

    public static String[] getScopeAttributes(final String scopeString, final String name)
    {
        String[] attributes = new String[0];
        // scopeString must be non-null; an empty string yields an empty array.
        if (!scopeString.isEmpty())
        {
            String[] scopes = OAuth2Tools.splitWords(scopeString);
            for (String s: scopes)
            {
                if (s.startsWith(name))
                {
                    // Only the first word that starts with name is used, and the rest of that word
                    // is split on commas. For example, "openid ms:domain:d1,d2" with name
                    // "ms:domain:" gives ["d1", "d2"]. A word equal to the prefix alone gives
                    // [""].
                    String attributeString = s.substring(name.length());
                    attributes = attributeString.split(",");
                    break;
                }
            }
        }
        return attributes;
    }

    private static boolean isBlank(final String s)
    {
        return (s == null) || s.isEmpty();
    }

    /**
     * Constucts a new Token based on the parameters passed, but does NOT sign or validate.
     * See Signer/Verifier class.
     *
     * @param issuer The issuer of the token
     * @param customerId The customer ID the token is bound to
     * @param domainId The customer's domain the token is bound to
     * @param clientId The optional client ID the token is associated with
     * @param uri The service provider URN the token is associated with
     * @param privileges The privilege set the token SP is associated with
     * @param ownerUri The urn of the token owner
     * @param ttl The life of the token in seconds
     * @param alternateTokenValidator Alternate token validator instance
     * @param impersonatorCustomerId The customer ID of the impersonator
     * @param impersonatorDomainId The domain id of the impersonator
     * @param scope Additional scope-based restrictions
     * @throws TokenException Thrown if there are problems with the SecurityPrincipal object or the algorithm used
     */
    @SuppressWarnings({"squid:S107"})
    Token(final String issuer, final String customerId, final String domainId, final String clientId,
          final String uri, final String privileges, final String scope, final String ownerUri, final String allowIP,
          final int ttl, final TokenValidator alternateTokenValidator, final String impersonatorCustomerId,
          final String impersonatorDomainId, final String impersonatorUri)
            throws TokenException
    {
        // Only issuer, customerId, domainId and uri are required. The client, owner, scope, IP and
        // impersonator values may be null and are then left out of the subject.
        if (isBlank(issuer))
        {
            throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.getReason(),
                    400,
                    AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.value(),
                    "The issuer is empty or null");
        }


        if (isBlank(customerId) || isBlank(domainId) || isBlank(uri))
        {
            throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.getReason(),
                    400,
                    AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.value(),
                    "The security principal object is empty or null");
        }

        this.issuer = issuer;
        this.customerId = customerId;
        this.domainId = domainId;
        this.clientId = clientId;
        // audience starts equal to clientId and may later be changed through setAudience.
        this.audience = clientId;
        this.uri = uri;


        this.ownerUri = ownerUri;
        setPrivileges(privileges);
        this.scope  = scope;
        this.allowIP = allowIP;

        Date now = new Date();
        createDate = now;

        // Set TTL for token (use default of one day if not set)
        int realTTL = (ttl > 0) ? ttl : 86400;
        // ttl is in seconds. The cast to long before multiplying keeps large values from
        // overflowing int. For example, 3,000,000 s times 1000 is 3,000,000,000 ms, which is above
        // Integer.MAX_VALUE of 2,147,483,647.
        expireDate = new Date(now.getTime() + ((long) realTTL * 1000L));

        this.alternateTokenValidator = alternateTokenValidator;
        version = CURRENT_VERSION;
        this.impersonatorCustomerId = impersonatorCustomerId;
        this.impersonatorDomainId = impersonatorDomainId;
        this.impersonatorUri = impersonatorUri;
        // Must run after setPrivileges because the role is derived from privilegeSet.
        setServiceUserRolePerPrivilege();
    }

    /**
     * Constructs a new Token object based on a token ID.
     * Token is decoded and values extracted. Token is NOT validated.
     *
     * @param tokenId The ID of the token
     * @throws TokenException Thrown if there are problems with the token
     */
    @SuppressWarnings({"squid:S3776", "squid:S1126", "squid:S134", "squid:S3776"})
    public Token(String tokenId)
        throws TokenException
    {
        try
        {
            if (tokenId == null || tokenId.isEmpty())
            {
                throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.getReason(),
                        401,
                        AuthStatusCode.CODE_NO_TOKEN.value(),
                        "Access Token is empty or not supplied and is required");
            }
            // Surrounding whitespace is removed before the value is split into words.
            tokenId = tokenId.trim();
            String[] authorizationParts = OAuth2Tools.splitWords(tokenId);
            // One word is a bare token and two words are a scheme plus a token; anything longer is
            // rejected. For example, "Bearer abc.def.ghi" leaves tokenId as "abc.def.ghi".
            if (authorizationParts.length > 2)
            {
                throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.getReason(),
                        401,
                        AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.value(),
                        "Token is invalid; too many fields specified");
            }
            // Only the Bearer authorization scheme is accepted
            if (authorizationParts.length == 2)
            {
                // The scheme comparison is case-sensitive, so "bearer" is rejected.
                if (!authorizationParts[0].equals("Bearer"))
                {
                    throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.getReason(),
                            401,
                            AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.value(),
                            "Invalid Authorization scheme specified; only Bearer is supported");
                }
                // Keeps only the token part after the Bearer scheme.
                tokenId = authorizationParts[1];
            }

            // This only parses the compact JWT. The signature is checked separately by verify.
            SignedJWT signedJWT = SignedJWT.parse(tokenId);
            // Capture signed JWT
            this.signedJWT = signedJWT;
            this.signature = signedJWT.getSignature().toString();
            this.keyId = signedJWT.getHeader().getKeyID();

            JWTClaimsSet claimsSet = signedJWT.getJWTClaimsSet();

            // Static values
            Object claimValue = claimsSet.getClaim("ver");
            // ver is mandatory; the remaining claims are checked in the order they are read.
            if (claimValue == null)
            {
                throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.getReason(),
                        401,
                        AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.value(),
                        "Token does not contain a version field");

            }
            // The ver claim may arrive as a number or a string, so it goes through toString. A
            // non-numeric value throws NumberFormatException, which the generic catch below turns
            // into a 401.
            version = Integer.parseInt(claimValue.toString());

            claimValue = claimsSet.getClaim("authscopes");
            if (claimValue != null)
            {
                // The authscopes claim uses the "ms:domain:d1,d2" form written by
                // getJWTManagedDomainsClaim.
                setManagedDomainSetFromJWTScopeClaim(claimValue.toString());
            }

            // Date values
            Date date = claimsSet.getIssueTime();
            if (date == null)
            {
                throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.getReason(),
                        401,
                        AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.value(),
                        "Token does not contain a issue time");
            }
            createDate = date;

            date = claimsSet.getExpirationTime();
            if (date == null)
            {
                throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.getReason(),
                        401,
                        AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.value(),
                        "Token does not contain an expiration time");

            }
            expireDate = date;

            String issuer = claimsSet.getIssuer();
            if (issuer == null)
            {
                throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.getReason(),
                        401,
                        AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.value(),
                        "Token does not contain an ISSUER");

            }
            this.issuer = issuer;

            jti = claimsSet.getJWTID();

            // Grab the refresh token from the access token.
            refreshTokenJti = claimsSet.getStringClaim("rti");

            String subject = claimsSet.getSubject();
            if (subject == null)
            {
                throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.getReason(),
                        401,
                        AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.value(),
                        "Token does not contain a subject");

            }

            // Body values
            JSONObject spObject = new JSONObject(subject);

            if (!spObject.has("customer_id"))
            {
                throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.getReason(),
                        401,
                        AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.value(),
                        "Token does not contain a customer field");

            }
            customerId = spObject.getString("customer_id");

            if (!spObject.has("domain_id"))
            {
                throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.getReason(),
                        401,
                        AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.value(),
                        "Token does not contain a domain field");

            }
            domainId = spObject.getString("domain_id");

            if (!spObject.has("uri"))
            {
                throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.getReason(),
                        401,
                        AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.value(),
                        "Token does not contain a uri field");

            }
            uri = spObject.getString("uri");

            // A null default means an absent key stays null rather than becoming "".
            String oAuth2ClientId = spObject.optString("client_id", null);
            audience = oAuth2ClientId;
            ownerUri = spObject.optString("owner_uri", null);
            setPrivileges(spObject.optString("privs", null));
            scope = spObject.optString("scope", null);
            allowIP = spObject.optString("allow_ip", null);
            impersonatorCustomerId = spObject.optString("imp_cid", null);
            impersonatorDomainId = spObject.optString("imp_did", null);
            impersonatorUri = spObject.optString("imp_uri", null);

            // Capture token ID
            id = tokenId;

            // Only the first aud entry is kept, and it overrides the audience taken from
            // client_id.
            List<String> audiences = claimsSet.getAudience();
            if (!audiences.isEmpty())
            {
                audience =  audiences.get(0);
            }

            // client_id from the subject wins; without it the client ID falls back to the
            // audience.
            if (oAuth2ClientId == null)
            {
                clientId = audience;
            }
            else
            {
                clientId = oAuth2ClientId;
            }
            // As in the other constructor, the role is derived only after the privileges are
            // parsed.
            setServiceUserRolePerPrivilege();
        }
        catch (TokenException ex)
        {
            // If its a token exception, rethrow it as-is
            LOGGER.debug("Token decode failed: [{}] [{}] for token [{}]", ex.getMessage(),
                    ex.getDeveloperMessage(), OAuth2Tools.formatOAuth2AccessTokenForLogging(tokenId));
            // Rethrown unchanged so the specific status and code set above reach the caller.
            throw ex;
        }
        catch (Exception ex)
        {
            // Every other failure, such as a parse, JSON or number error, becomes a 401
            // invalid-token error carrying the cause.
            LOGGER.debug("Token decode failed: [{}] for token [{}]", ex.getMessage(),
                    OAuth2Tools.formatOAuth2AccessTokenForLogging(tokenId));

            // Otherwise its some other problem -- rethrow it as a token exception
            throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.getReason(), ex,
                    401,
                    AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.value(),
                    "General token decode failure: " + ex.getMessage());
        }
    }


    /**
     * Returns true if the token is expired, false otherwise
     *
     * @return True if the token is expired, false otherwise
     */
    public boolean isExpired()
    {
        Date now = new Date();
        return now.after(getExpireDate());
    }

    /**
     * Validates the token using the default Token validator.
     * Returns a reference to the token (so calls can be chained).
     * Throws an exception if problems.
     *
     * @return A reference to the token
     */
    public Token validate()
            throws TokenException
    {
        // Expiry is checked first, so validators never see an expired token, and the caller gets
        // the distinct CODE_EXPIRED code.
        if (isExpired())
        {
            // Short-circuit... no need to attempt validation
            throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_TOKEN.getReason(),
                    401,
                    AuthStatusCode.CODE_EXPIRED.value(),
                    "Token has expired (short-circuit)");
        }

        // A per-token validator replaces the default one rather than running in addition to it.
        // Only the package constructor sets it, so decoded tokens always use the default.
        if (alternateTokenValidator != null)
        {
            alternateTokenValidator.validate(this);
        }
        else
        {
            TokenValidatorImpl.getInstance().validate(this);
        }
        return this;
    }


    /**
     * Verifies the signature of the token given the public key specified.
     * Returns true if a match, false otherwise
     *
     * @param publicKey The public key used to verify the token signature
     * @return True if verification succeeded, false otherwise.
     */
    public boolean verify(final PublicKey publicKey)
    {
        try
        {
            // publicKey must be an RSAPublicKey. Any other type raises ClassCastException to the
            // caller instead of returning false.
            JWSVerifier verifier = new RSASSAVerifier((RSAPublicKey) publicKey);
            // The token is re-parsed from id, so a locally built token can only be verified after
            // sign() has set id.
            SignedJWT signedJWT = SignedJWT.parse(id);
            return signedJWT.verify(verifier);
        }
        catch (JOSEException | ParseException ex)
        {
            LOGGER.warn("Token RSA signature validation failed for jti [{}]: {}", jti, ex.getMessage());
            return false;
        }
    }

    /**
     * Signs this token using the specified private key and KID filling in the signature and KID fields.
     *
     * @param privateKey The private key used to sign the token.
     * @param keyId The KID (Key ID) used to sign the token.
     * @throws TokenException Thrown if there is a problem with the SecurityPrincipal object or with the algorithm used.
     */
    String sign(final PrivateKey privateKey, final String keyId)
        throws TokenException
            {
        try
        {
            // Stored before signing so getKeyId and the header kid agree.
            this.keyId = keyId;
            JWSSigner signer = new RSASSASigner(privateKey);

            JWSHeader header = new JWSHeader.Builder(JWSAlgorithm.RS256).type(JOSEObjectType.JWT)
                    .keyID(keyId).build();

            // getClaims assigns a fresh jti on every call, so each sign() produces a different jti
            // and a different serialized id.
            com.nimbusds.jwt.SignedJWT signedJWT
            = new com.nimbusds.jwt.SignedJWT(header, getClaims());

            signedJWT.sign(signer);
            id = signedJWT.serialize();
            this.signedJWT = signedJWT;
            this.signature = signedJWT.getSignature().toString();

            // id has just been replaced by the new serialization, so the cached digest of the
            // previous id must be dropped or equals and hashCode would keep using the old one.
            clearHash();
        }
        catch (JOSEException ex)
        {
            LOGGER.warn("Token encoding failed: [{}]", ex.getMessage());
            throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.getReason(), ex,
                    400,
                    AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.value(), "Cannot sign RSA token: " + ex.getMessage());
        }

        // Returns the newly serialized compact JWT, which is also stored in id.
        return getTokenId();
    }

    /**
     * Returns a json object representation of the token
     *
     * @return A json object representation of the token
     */
    JSONObject jsonObject()
    {
        JSONObject tokenObject = new JSONObject();
        // Static values
        tokenObject.put("jti", jti);
        tokenObject.put("kid", keyId);
        tokenObject.put("sp", getSPObject());
        tokenObject.put("a", getAuthObject());
        tokenObject.put("ver", version);
        // aud is written only when an audience is set.
        if (getAudience() != null)
        {
            tokenObject.put("aud", getAudience());
        }
        return tokenObject;
    }

    /**
     * Returns true if this token has the specified privilege fragment, false otherwise
     *
     * @param privilege The privilege fragment to check for
     * @return True if this token has the specified privilege fragment, false otherwise
     */
    public boolean hasPrivilege(final String privilege)
    {
        // Exact, case-sensitive membership test.
        return (privilegeSet != null) && privilegeSet.contains(privilege);
    }

    /**
     * Returns true if this token has the specified managed domain, false otherwise
     *
     * @param domain_id The managed domain id to check for
     * @return True if this token has the specified managed domain, false otherwise
     */
    public boolean hasManagedDomain(final String domain_id)
    {
        return (managedDomainSet != null) && managedDomainSet.contains(domain_id);
    }

    public boolean noManagedDomain()
    {
        // True for both a null and an empty set; validateScope relies on this for the own-customer
        // rule.
        return (managedDomainSet == null) || managedDomainSet.isEmpty();
    }

    /**
     * Returns true if this token has the specified scope fragment, false otherwise
     *
     * @param scope The scope fragment to check for
     * @return True if this token has the specified scope fragment, false otherwise
     */
    public boolean hasScope(final String scope)
    {
        if (this.scope == null)
        {
            return false;
        }
        // Matches whole words exactly, so "customer" does not match "customers".
        for (String s: OAuth2Tools.splitWords(this.scope))
        {
            if (s.equals(scope))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks to make sure that the scope of the token has access to the customer's and domain's
     * claims identified by customerId and domainId.  Returns the token reference
     * for chaining, or throws a TokenException if insufficient privilege.
     *
     * @param customerId The customer ID to check for
     * @param domainId The domain ID to check for
     * @return the token reference (for chaining)
     * @throws TokenException Thrown if this token doesn't have access the specified customer certs
     */
    public Token validateScope(final String customerId, final String domainId) throws TokenException
    {
        if ((customerId == null) || customerId.isEmpty() ||
          (domainId == null) || domainId.isEmpty())
        {
            // Invalid parameters
            throw new TokenException(AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.getReason(),
                    400,
                    AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST.value(),
                    "Must supply a customer-id and domain-id value for scope validation");
        }

        // Access is granted if any of these holds: the token's own customer and domain
        // (case-insensitive); the "system" scope; the "customer" scope with domainId in the
        // managed domain set (case-sensitive lookup); or the "customer" scope for its own customer
        // when no managed domains are listed.
        if ((customerId.equalsIgnoreCase(this.customerId) && domainId.equalsIgnoreCase(this.domainId)) ||
          hasScope("system") ||
          (hasManagedDomain(domainId) && hasScope("customer")) ||
          (hasScope("customer") && customerId.equalsIgnoreCase(this.customerId) && noManagedDomain()))
        {
            // Access OK
            return this;
        }

        // No access
        throw new TokenException(AuthStatusCode.CODE_OAUTH2_INSUFFICIENT_SCOPE.getReason(),
                403,
                AuthStatusCode.CODE_OAUTH2_INSUFFICIENT_SCOPE.value(),
                "Insufficient privilege to manage alternate customer/domain");
    }

    /**
     * Consistent with equals: both go through getHash, which digests the token id.
     */
    @Override
    public int hashCode()
    {
        return getHash().hashCode();
    }

    /**
     * Equality rests only on the SHA-256 digest of the serialized token id, so two Token objects
     * are equal exactly when their JWT strings match; no individual field is compared.
     */
    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if ((obj == null) || (obj.getClass() != this.getClass()))
        {
            return false;
        }
        return getHash().equals(((Token) obj).getHash());
    }

    /**
     * Returns a map representation of the auth json object
     * sub-class tokens should override and add additional fields as required
     *
     * @return A map representation of the auth json object
     */
    protected Map<String, Object> getAuthObjectMap()
    {
        Map<String, Object> authObject = new HashMap<>();
        if (expireDate != null)
        {
            // "e" holds the expiry and "t" the creation time, both in the form produced by
            // DateTools.
            authObject.put("e", DateTools.dateToJSONValue(expireDate));
        }
        if (createDate != null)
        {
            authObject.put("t", DateTools.dateToJSONValue(createDate));
        }
        return authObject;
    }

    /**
     * Override in subclasses as required
     *
     * @return A map representation of the sp json object
     */
    protected Map<String, Object> getSPObjectMap()
    {
        Map<String, Object> spObject = new HashMap<>();
        if (customerId != null)
        {
            spObject.put("customer_id", customerId);
        }
        if (domainId != null)
        {
            spObject.put("domain_id", domainId);
        }
        if (privilegeSet != null)
        {
            // Joined with single spaces in HashSet order, so parsing it back yields the same set
            // even though the string order may differ.
            spObject.put("privs", String.join(" ", privilegeSet));
        }
        if (uri != null)
        {
            spObject.put("uri", uri);
        }
        if (clientId != null)
        {
            spObject.put("client_id", clientId);
        }
        if (ownerUri != null)
        {
            spObject.put("owner_uri", ownerUri);
        }
        if (scope != null)
        {
            spObject.put("scope", scope);
        }
        if (allowIP != null)
        {
            spObject.put("allow_ip", allowIP);
        }
        if (impersonatorCustomerId != null)
        {
            spObject.put("imp_cid", impersonatorCustomerId);
        }
        if (impersonatorDomainId != null)
        {
            spObject.put("imp_did", impersonatorDomainId);
        }
        if (impersonatorUri != null)
        {
            spObject.put("imp_uri", impersonatorUri);
        }
        return spObject;
    }


    /**
     * Returns the signed JWT object
     *
     * @return Thesigned JWT object
     */
    protected SignedJWT getSignedJWT()
    {
        return signedJWT;
    }

    /**
     * Returns the issuer of the token
     *
     * @return The issuer of the token
     */
    public String getIssuer()
    {
        return issuer;
    }

    /**
     * Returns a json object representation of the SP fields
     *
     * @return A json object representation of the SP fields
     */
    private JSONObject getSPObject()
    {
        return new JSONObject(getSPObjectMap());
    }


    /**
     * Returns a JSON object representation of the auth fields
     *
     * @return A JSON object representation of the auth fields
     */
    public JSONObject getAuthObject()
    {
        return new JSONObject(getAuthObjectMap());
    }


    /**
     * Returns the claims information
     *
     * @return the claims information
     * @throws TokenException Thrown if a problem occurs
     */
    private JWTClaimsSet getClaims()
        throws TokenException
            {
        if (getCreateDate() == null)
        {
            throw new TokenException("Token does not have a creation date");
        }

        if (getExpireDate() == null)
        {
            throw new TokenException("Token does not have an expiration date");
        }

        // customer, domain and uri are required because the decoding constructor rejects a subject
        // that lacks any of them.
        if (getCustomerId() == null)
        {
            throw new TokenException("Token does not have a customer field");
        }

        if (getDomainId() == null)
        {
            throw new TokenException("Token does not have a domain field");
        }

        if (getURI() == null)
        {
            throw new TokenException("Token does not have a uri field");
        }

        // Generate a random URL-safe ID for the jti field
        String jtiClaims = TokenIdentifiers.newUrlSafeBase64Id();
        // The jti field is overwritten here, before the claims are built, so getJti reports the
        // value placed in the latest claim set.
        jti = jtiClaims;

        // Add managed domains to the claim set
        if ((managedDomainSet != null) && (managedDomainSet.size() > 0))
        {
            if (getServiceUserRole() == null)
            {
                return new JWTClaimsSet.Builder()
                        .subject(getSPObject().toString())
                        .issueTime(getCreateDate())
                        .expirationTime(getExpireDate())
                        .issuer(issuer)
                        .jwtID(jtiClaims)
                        .claim("ver", CURRENT_VERSION)
                        .claim("authscopes", getJWTManagedDomainsClaim())
                        .audience(getAudience())
                        .claim("rti", getRefreshTokenJti())
                        .claim("tty", "access")
                        .build();
            }
            else
            {
                return new JWTClaimsSet.Builder()
                        .subject(getSPObject().toString())
                        .issueTime(getCreateDate())
                        .expirationTime(getExpireDate())
                        .issuer(issuer)
                        .jwtID(jtiClaims)
                        .claim("ver", CURRENT_VERSION)
                        .claim("authscopes", getJWTManagedDomainsClaim())
                        .audience(getAudience())
                        .claim("role", getServiceUserRole())
                        .claim("rti", getRefreshTokenJti())
                        .claim("tty", "access")
                        .build();
            }
        }
        else
        {
            // Token has no managed domain
            if (getServiceUserRole() == null)
            {
                return new JWTClaimsSet.Builder()
                        .subject(getSPObject().toString())
                        .issueTime(getCreateDate())
                        .expirationTime(getExpireDate())
                        .issuer(issuer)
                        .jwtID(jtiClaims)
                        .claim("ver", CURRENT_VERSION)
                        .audience(getAudience())
                        .claim("rti", getRefreshTokenJti())
                        .claim("tty", "access")
                        .build();
            }
            else
            {
                return new JWTClaimsSet.Builder()
                        .subject(getSPObject().toString())
                        .issueTime(getCreateDate())
                        .expirationTime(getExpireDate())
                        .issuer(issuer)
                        .jwtID(jtiClaims)
                        .claim("ver", CURRENT_VERSION)
                        .audience(getAudience())
                        .claim("role", getServiceUserRole())
                        .claim("rti", getRefreshTokenJti())
                        .claim("tty", "access")
                        .build();
            }
        }
    }

    /**
     * Returns the token ID for the token
     *
     * @return The token ID for the token
     */
    public String getTokenId()
    {
        // Returns the literal "nullId" instead of null for a token that has not been signed or
        // decoded.
        return (id == null) ? "nullId" : id;
    }

    public String getTokenIdForLogging()
    {
        return OAuth2Tools.formatOAuth2AccessTokenForLogging(id);
    }
    /**
     * Returns the privileges of the token, if any, as a space-delimited string
     *
     * @return The privileges of the token, or an empty string if none
     */
    public String getPrivileges()
    {
        if (privilegeSet == null)
        {
            return "";
        }
        return String.join(" ", privilegeSet);
    }


    /**
     * Returns the set of managed domains of the token as a string of the form ms:domain:domainId1,domainId2,...
     *
     * @return the JWT claims of managed domain set
     */
    public String getJWTManagedDomainsClaim()
    {
        // The output is the prefix followed by the comma-joined IDs in HashSet iteration order.
        // For example, {d1, d2} gives "ms:domain:d1,d2" or "ms:domain:d2,d1", and an empty set
        // gives "ms:domain:" alone. managedDomainSet must be non-null; getClaims calls this only
        // when the set is non-empty.
        StringBuilder claims = new StringBuilder("ms:domain:");
        Iterator<String> setIterator = managedDomainSet.iterator();
        while (setIterator.hasNext())
        {
            // While only the prefix is present, the next ID is the first one, so no leading comma
            // is added.
            if (claims.length() == "ms:domain:".length())
            {
                claims.append(setIterator.next());
            }
            else
            {
                claims.append(",").append(setIterator.next());
            }
        }
        return claims.toString();
    }

    /**
     * Returns the RBAC role for the token
     *
     * @return The RBAC role for the token
     */
    public String  getServiceUserRole()
    {
        return epmpServiceUserRole;
    }


    /**
     * Returns the URI (Service Provider instance ID) for the token
     *
     * @return The URI (Service Provider instance ID) for the token
     */
    public String getURI()
    {
        return uri;
    }

    /**
     * Returns the client ID of the token
     *
     * @return The client ID of the token
     */
    public String getClientId()
    {
        return clientId;
    }

    /**
     * Returns the Owner Service Provider instance URI the token, if any.
     * This can be used by the client to differentiate between multiple instances
     * of the same client on the platform.
     *
     * @return The URI (Service Provider instance ID) of the token owner if present, otherwise null
     */
    public String getOwnerURI()
    {
        return ownerUri;
    }

    /**
     * Returns the customer ID the token is bound to
     *
     * @return The customer ID the token is bound to
     */
    public String getCustomerId()
    {
        return customerId;
    }

    /**
     * Returns the domain ID the token is bound to
     *
     * @return The domain ID the token is bound to
     */
    public String getDomainId()
    {
        return domainId;
    }

    /**
     * Returns the customer ID that has impersonated this user (or null if none)
     *
     * @return The customer ID that has impersonated this user (or null if none)
     */
    public String getImpersonatorCustomerId()
    {
        return impersonatorCustomerId;
    }

    /**
     * Returns the domain ID that has impersonated this user (or null if none)
     *
     * @return The domain ID that has impersonated this user (or null if none)
     */
    public String getImpersonatorDomainId()
    {
        return impersonatorDomainId;
    }

    /**
     * Returns the URI that has impersonated this user (or null if none)
     *
     * @return The URI that has impersonated this user (or null if none)
     */
    public String getImpersonatorUri()
    {
        return impersonatorUri;
    }

    /**
     * Returns the scope of the token, if any, as a space-delimited string
     *
     * @return The scope of the token, or an empty string if none
     */

    public String getScope()
    {
        if (scope == null)
        {
            return "";
        }
        return scope;
    }

    /**
     * Returns a list of the allowed IP addresses for the token, if any, as a comma-delimited string
     *
     * @return a list of the allowed IP addresses for the token
     */
    public String getAllowIP()
    {
        return allowIP;
    }

    /**
     * Returns a clone of the date/time the token expires
     *
     * @return A clone of the date/time the token expires
     */
    public Date getExpireDate()
    {
        // Returns a copy, so a caller changing the returned Date cannot move the token's expiry.
        return (Date) expireDate.clone();
    }

    /**
     * Returns a clone of the date/time the token was created
     *
     * @return A clone of the date/time the token was created
     */
    public Date getCreateDate()
    {
        // Returns a copy for the same reason as getExpireDate.
        return (Date) createDate.clone();
    }


    /**
     * Returns the signature of the token
     *
     * @return The signature of the token
     */
    public String getSignature()
    {
        return signature;
    }

    /**
     * Returns the version of the token
     *
     * @return The version of the token
     */
    public int getVersion()
    {
        return version;
    }

    /**
     * Returns the JWT ID
     *
     * @return the JWT ID
     */
    public String getJti()
    {
        return jti;
    }

    /**
     * Returns a URL-Safe Base64-encoded SHA-256 digest of the JWT Token ID.
     *
     * @return The Base64-encoded SHA-256 digest of the JWT Token ID
     */
    public String getHash()
    {
        // Double-checked locking: hash is volatile, so another thread sees either null or the
        // finished string. The digest is computed from whatever id holds at the first call, and
        // sign() clears it when id changes.
        if (hash == null)
        {
            synchronized (this)
            {
                if (hash == null)
                {

                    MessageDigest md;

                    try
                    {
                        md = MessageDigest.getInstance("SHA-256");
                    }
                    catch (Exception ex)
                    {
                        // should not happen since SHA-256 is standard in the JVM but want to catch
                        LOGGER.error("Token class failed to get MessageDigest instance for SHA-256");
                        throw new RuntimeException(ex.getMessage(), ex);
                    }
                    // The digest covers the UTF-8 bytes of id. The 32-byte SHA-256 result encodes
                    // to 44 URL-safe Base64 characters, including one "=" of padding.
                    md.update(id.getBytes(StandardCharsets.UTF_8));
                    byte[] sha = md.digest();
                    hash = Base64.getUrlEncoder().encodeToString(sha);
                }
            }
        }


        return hash;
    }


    /**
     * Clears the hash value for this object
     */
    private synchronized void  clearHash()
    {
        hash = null;
    }

    /**
     * Returns the KID used to create the token signature
     *
     * @return The KID used to create the token signature
     */
    public String getKeyId()
    {
        return keyId;
    }


    /**
     * Sets the privileges
     *
     * @param privileges The privileges (space-delimited string format)
     */
    // Alternate formats:
    // json object: "{ \"priv-1\" : true, ..., \"priv-n\" : true }"
    // json array: "[ \"priv-1\", ..., \"priv-n\" ]"
    // space-separate string: "priv-1 priv-2 priv-n"
    private void setPrivileges(final String privileges)
    {
        // null keeps the set null, which is different from an empty set: getSPObjectMap omits
        // "privs" for null but writes "" for an empty set. hasPrivilege is false in both cases.
        if (privileges == null)
        {
            privilegeSet = null;
            return;
        }

        privilegeSet = new HashSet<>();
        String privString = privileges.trim();

        // For a JSON object, only keys whose value reads as true are kept. For example,
        // {"a":true,"b":false} gives {a}.
        if (privString.startsWith("{"))
        {
            JSONObject jsonObject = new JSONObject(privString);
            for (Object k: jsonObject.keySet())
            {
                if (jsonObject.optBoolean(k.toString(), false))
                {
                    privilegeSet.add(k.toString());
                }
            }
        }
        else if (privString.startsWith("["))
        {
            JSONArray jsonArray = new JSONArray(privString);
            for (int i = 0; i < jsonArray.length(); i++)
            {
                privilegeSet.add(jsonArray.getString(i));
            }
        }
        else
        {
            // In the space-separated form, duplicate words collapse to one entry in the set.
            privilegeSet.addAll(OAuth2Tools.splitWordsToSet(privString));
        }
    }


    /**
     * Sets the Role per Privilege.
     */
    public void setServiceUserRolePerPrivilege()
    {
        // If no privileges, then nothing to process
        if (privilegeSet == null)
        {
            return;
        }
        // A role is assigned only when manage_domain is present, with precedence system, then
        // partner, then customer, then domain. Otherwise the role stays null and getClaims omits
        // the role claim.
        if (privilegeSet.contains("manage_domain"))
        {
            if (privilegeSet.contains("create_system_token"))
            {
                // Map to System Admin Role
                epmpServiceUserRole = constructRbacRole("system_admin");
            }
            else if (privilegeSet.contains("create_partner_token"))
            {
                // Map to Partner Admin Role
                epmpServiceUserRole =  constructRbacRole("partner_admin");
            }
            else if (privilegeSet.contains("create_customer_token"))
            {
                // Map to Customer Admin Role
                epmpServiceUserRole =  constructRbacRole("customer_admin");
            }
            else
            {
                // Map to Domain Admin Role
                epmpServiceUserRole =  constructRbacRole("domain_admin");
            }
        }
    }


    private static String constructRbacRole(final String role)
    {
        // Wraps the role name in angle brackets, for example "system_admin" becomes
        // "<system_admin>".
        return "<" + role + ">";
    }

    /**
     * Gets the refresh token jti held in this access token.
     *
     * @return the refresh token jti associated with the refresh token.
     */
    public String getRefreshTokenJti()
    {
        return refreshTokenJti;
    }

    /**
     * Sets the refresh token jti for this access token.
     *
     * @param refreshTokenJti refresh token jti.
     */
    public void setRefreshTokenJti(final String refreshTokenJti)
    {
        this.refreshTokenJti = refreshTokenJti;
    }

    /**
     * Sets the set of managed domains from a JSON array or space-delimited string.
     *
     * @param domainSet the new managed domain set
     */
    void setManagedDomainSet(final String domainSet)
    {
        // Any previous set is replaced. domainSet must be non-null.
        managedDomainSet = new HashSet<>();
        String domainsString = domainSet.trim();

        if (domainsString.startsWith("["))
        {
            JSONArray jsonArray = new JSONArray(domainsString);
            for (int i = 0; i < jsonArray.length(); i++)
            {
                managedDomainSet.add(jsonArray.getString(i));
            }
        }
        else
        {
            managedDomainSet.addAll(OAuth2Tools.splitWordsToSet(domainsString));
        }
    }

    /**
     * Sets the set of managed domains from scope claim string of the form "ms:domain:domain1,domain2,..".
     *
     * @param scopeClaim scope claim associated with managed domains
     */
    void setManagedDomainSetFromJWTScopeClaim(final String scopeClaim)
    {
        String[] domains = getScopeAttributes(scopeClaim, "ms:domain:");

        // With no matching scope word, the existing set is left as it was, which is null for a
        // freshly decoded token.
        if (domains.length > 0)
        {
            managedDomainSet = new HashSet<>();
            managedDomainSet.addAll(Arrays.asList(domains));
        }
    }


    /**
     * @return the audience
     */
    public String getAudience()
    {
        return audience;
    }

    /**
     * @param audience the audience to set
     */
    public void setAudience(final String audience)
    {
        this.audience = audience;
    }

}
