package com.lanretro.platform.identity.tokens;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.nimbusds.openid.connect.sdk.claims.AccessTokenHash;
import com.lanretro.platform.r3.commons.core.utils.Identifiers;
import com.lanretro.platform.r3.commons.core.utils.Strings;
import com.lanretro.platform.identity.audit.AuditLogger;
import com.lanretro.platform.identity.config.IdentityConfig;
import com.lanretro.platform.identity.constants.AuthStatusCode;
import com.lanretro.platform.identity.domain.entity.Cert;
import com.lanretro.platform.identity.domain.entity.TokenEntity;
import com.lanretro.platform.identity.domain.repository.ICertsRepository;
import com.lanretro.platform.identity.domain.repository.ITokensRepository;
import com.lanretro.platform.identity.domain.service.IDBService;
import com.lanretro.platform.identity.oauth2.OAuth2Tools;
import com.lanretro.platform.servicelib.PrivilegeSet;
import com.lanretro.platform.servicelib.exception.ServiceException;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.stereotype.Component;

/**
 * Encapsulates code for token signing and signing key management.
 *
 */
@Component
public class TokenSupport {

    private static final Logger   logger = LoggerFactory.getLogger(TokenSupport.class);

    private final IdentityConfig  identityConfig;
    private final IDBService      dbService;
    private final AuditLogger     auditLogger;

    private Cert currentCert;

    /**
     * Null dependencies fail here at construction rather than at first use.
     */
    public TokenSupport(final IdentityConfig identityConfig, final IDBService dbService, final AuditLogger auditLogger) {

        this.identityConfig = Objects.requireNonNull(identityConfig, "identityConfig");
        this.dbService      = Objects.requireNonNull(dbService, "dbService");
        this.auditLogger    = Objects.requireNonNull(auditLogger, "auditLogger");
    }

    /**
     * Reads the lookup cert whose keypair id list names the signing certs, then loads each one. Any
     * read failure throws IllegalStateException. The result is never null.
     */
    private List<Cert> getCerts(final String customerDomainKeypairsId) {
        final ICertsRepository certsRepository = dbService.getCertsRepository();
        List<Cert> list = new ArrayList<>();

        try {
            Cert lookupCert = certsRepository.findById(customerDomainKeypairsId);

            if (lookupCert != null){
                for (String keyPairId : OAuth2Tools.splitWords(lookupCert.getKeypairIds())) {
                    try {
                        Cert cert = certsRepository.findById(keyPairId);
                        list.add(cert);
                    } catch (Exception e) {
                        throw new IllegalStateException("Failed to load cert " + keyPairId, e);
                    }
                }
            }
            return list;
        }
        catch(Exception e) {
            throw new IllegalStateException("Failed to load certs", e);
        }
    }

    /**
     * Treats the last cert in the list as the newest. An empty list leads to a fresh RSA key pair
     * being created and stored. A failed read throws. Any error in creation becomes
     * IllegalStateException.
     */
    private Cert loadCurrentCert() throws IllegalStateException {
        // Load the current signing cert from the database, creating and storing
        // a new key pair if none exists yet.

        String customerId = identityConfig.getIdentityServiceTokenCustomerId();
        String domainId = identityConfig.getIdentityServiceTokenDomainId();
        String customerDomainKeypairsId = dbService.getCertsRepository().formatMultitenantIdForAtomicUpdates(customerId, domainId);
        logger.info("Loading certs from database");
        final List<Cert> certList = getCerts(customerDomainKeypairsId);

        if (!certList.isEmpty()) {
            if (logger.isInfoEnabled()) {
                logger.info("{} certificate(s) found; using latest", certList.size());
            }
            return certList.get(certList.size() - 1);
        }

        logger.info( "No certs in database; creating new certs");
        final ICertsRepository certsRepository = dbService.getCertsRepository();
        try
        {
            KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance("RSA");
            int certKeysize = identityConfig.getCertKeysize();
            keyGenerator.initialize(certKeysize);
            KeyPair keyPair = keyGenerator.genKeyPair();

            String keypairId = Identifiers.newUrlSafeBase64Id();

            Cert dbCert = new Cert(customerId, domainId, keypairId, keyPair);
            // The key pair is stored before its id is appended to the lookup record, so a failed
            // insert never leaves the lookup naming a missing cert.
            certsRepository.insert(dbCert);

            Cert lookupCert = new Cert(customerId, domainId, customerDomainKeypairsId, keypairId);
            certsRepository.append(lookupCert);

            return dbCert;
        } catch (Exception e) {
            throw new IllegalStateException("Failed to load per-partition Certificates (KeyPair) at startup!", e);
        }

    }

    /**
     * Runs once after construction. A failure to load or create a cert throws here and stops this
     * bean from being created. createDBToken relies on currentCert being set here.
     */
    @PostConstruct
    public void initialize() {
        if (logger.isInfoEnabled()) {
            logger.info("Using RSA key size {}", identityConfig.getCertKeysize());
        }
        this.currentCert = loadCurrentCert();
    }

    /**
     * Re-reads the cert list on every call and publishes every listed key, not only currentCert.
     * distinct() drops duplicate JWKs, and a failed lookup throws IllegalStateException.
     */
    public String getPublicKeys() {
        String customerDomainKeypairsId = dbService.getCertsRepository().formatMultitenantIdForAtomicUpdates(
                identityConfig.getIdentityServiceTokenCustomerId(), identityConfig.getIdentityServiceTokenDomainId());
        final List<Cert> certs = getCerts(customerDomainKeypairsId);

        final List<JWK> jwkList = certs.stream().map(k -> k.toPublicJWK()).distinct().collect(Collectors.toList());
        final JWKSet jwkSet = new JWKSet(jwkList);
        return jwkSet.toString();
    }

    /**
     * The allowed range is 1 to the default. With a default of 3600, 600 stays 600, while 0, -5
     * and 7200 all become 3600.
     */
    public int sanitizeAccessTTL(final int requestedAccessTTL) {
        if (requestedAccessTTL > 0 && requestedAccessTTL <= identityConfig.getDefaultAccessTokenTTL()) {
            return requestedAccessTTL;
        } else {
            return identityConfig.getDefaultAccessTokenTTL();
        }
    }

    /**
     * Same rule as sanitizeAccessTTL, bounded by the default refresh TTL.
     */
    public int sanitizeRefreshTTL(final int requestedRefreshTTL) {
        if (requestedRefreshTTL > 0 && requestedRefreshTTL <= identityConfig.getDefaultRefreshTokenTTL()) {
            return requestedRefreshTTL;
        } else {
            return identityConfig.getDefaultRefreshTokenTTL();
        }
    }

    /**
     * Null and blank tokens get distinct markers so logs show which case occurred. A token with no
     * '.' is returned whole.
     */
    private static String formatTokenForLogging(final String token)
    {
        if (token == null) {
            return "isNull";
        }
        else if (token.trim().isEmpty()) {
            return "isEmpty";
        }
        else {
            // Strip the final '.' and everything that follows so that
            // we aren't logging the signature which is sensitive.
            int indexOfLastComponent = token.lastIndexOf(".");
            return indexOfLastComponent == -1 ? token : token.substring(0,indexOfLastComponent);
        }
    }

    /**
     * Creates and signs the refresh token that the /v1/tokens refresh_token grant reads back
     * (RefreshToken): its jti is the rti claim of the access token issued with it.
     */
    public String createRefreshToken(final String customerId, final String domainId, final String uri,
                                     final String jti, final int refreshTtl) throws TokenException {
        final Date now = new Date();
        final JWTClaimsSet claims = new JWTClaimsSet.Builder()
                .subject(uri)
                .issueTime(now)
                .expirationTime(new Date(now.getTime() + refreshTtl * 1000L))
                .issuer(identityConfig.getIssuer())
                .jwtID(jti)
                .claim("ver", 1)
                .claim("cus", customerId)
                .claim("dom", domainId)
                .claim("tty", "refresh")
                .build();
        final SignedJWT refreshToken = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(currentCert.getId()).build(), claims);
        try {
            refreshToken.sign(new RSASSASigner(currentCert.getKeyPair().getPrivate()));
        } catch (JOSEException e) {
            throw new TokenException(AuthStatusCode.CODE_OAUTH2_SERVER_ERROR.getReason(), e, 500,
                    AuthStatusCode.CODE_OAUTH2_SERVER_ERROR.value(), "Failed to sign refresh token");
        }
        return refreshToken.serialize();
    }

    /**
     * Creates and signs an access token (and an id token, if requested) and returns its database entity.
     */
    public TokenEntity createDBToken(final String customerId,
                                     final String domainId,
                                     final JSONObject tokenJson,
                                     PrivilegeSet privilegeSet,
                                     final String generatedRefreshTokenId,
                                     final String generatedAuthorizationCodeId,
                                     final int accessTtl,
                                     final int refreshTtl,
                                     final String refreshTokenJti,
                                     final String nonce,
                                     String idTokenId) throws TokenException {

        // Modify the privilege set based on the embed_privileges config. We do this in two different ways:
        // if 'targeted' the set will include anything with non-empty privilege scopes (including boolean true attributes),
        // if 'all' every privilege in the set will be included.
        String embedPrivilegeSetting = identityConfig.getEmbedPrivileges();
        // Any value other than "targeted" or "all" leaves the privilege set unchanged. A null
        // setting throws NullPointerException from the string switch.
        switch (embedPrivilegeSetting) {
            case "targeted":
                PrivilegeSet targetedPrivilegeSet = new PrivilegeSet();
                for (String priv : privilegeSet.keySet()) {
                    Object value = privilegeSet.get(priv);
                    if ((value instanceof Boolean && (Boolean)value) ||
                            !privilegeSet.getPrivilegeScopes(priv).isEmpty()) {
                        targetedPrivilegeSet.addPrivilege(priv);
                    }
                }
                privilegeSet = targetedPrivilegeSet;
                break;

            case "all":
                PrivilegeSet allPrivilegeSet = new PrivilegeSet();
                for (String priv : privilegeSet.keySet()) {
                    allPrivilegeSet.addPrivilege(priv);
                }
                privilegeSet = allPrivilegeSet;
                break;
        }

        // if we require access tokens to have privileges, then for an access token 
        // with an empty privilege set, throw an exception.

        if (identityConfig.isTokensRequirePrivileges() && privilegeSet.getPrivileges().isEmpty()) {
            throw new TokenException(AuthStatusCode.CODE_AUTHORIZATION_NOT_FOUND.getReason(), 401, AuthStatusCode.CODE_OAUTH2_FORBIDDEN.value(),
                    "Principal is authenticated, but has no privileges on this system");
        }
        // create token
        Token token = new Token(identityConfig.getIssuer(),
                customerId,
                domainId,
                tokenJson.optString("client_id", null),
                tokenJson.optString("uri", null),
                privilegeSet == null ? null : privilegeSet.toString(),
                tokenJson.optString("scope", null),
                tokenJson.optString("owner_uri", null),
                tokenJson.optString("allow_ip", null),
                accessTtl,
                null,
                tokenJson.optString("imp_cid", null),
                tokenJson.optString("imp_did", null),
                tokenJson.optString("imp_uri", null));

        //add claims in case the token is a service provider access token for managed domains
        String managedDomainStr = tokenJson.optString("managed_domains", null);
        if (managedDomainStr!=null && !managedDomainStr.isEmpty()) {
            token.setManagedDomainSet(managedDomainStr);
        }

        // add the refresh token jti, if specified. This allows one on the receiving side of the token
        // to know if it was issued with a refresh token or not.
        if (!Strings.isBlank(refreshTokenJti)) {
            token.setRefreshTokenJti(refreshTokenJti);
        }

        // sign
        token.sign(currentCert.getKeyPair().getPrivate(), currentCert.getId());

        // Now create an Id Token, if its required.
        if (idTokenId != null) {
            // The access token must be signed before this line because at_hash is computed from
            // its serialized form. With RS256 it is the base64url of the left half of its SHA-256
            // digest.
            String atHash = AccessTokenHash.computeValue(new AccessTokenHash(token.getTokenId()), JWSAlgorithm.RS256);
            IdToken idToken = IdToken.create(token, idTokenId, identityConfig.getIssuer(), atHash, nonce);
            idToken.sign(currentCert.getKeyPair().getPrivate());
            // idTokenId is replaced by the serialized id token. A non-null input only signals that
            // one is wanted.
            idTokenId = idToken.serialize();
        }

        // build the database entity
        TokenEntity tokenEntity = new TokenEntity(
                customerId,
                domainId,
                token.getHash(),
                token.getTokenId(),
                token.getKeyId(),
                token.getJti(),
                token.getSPObjectMap(),
                token.getAuthObjectMap(),
                generatedRefreshTokenId,
                generatedAuthorizationCodeId,
                accessTtl,
                refreshTtl,
                idTokenId);

        // Other flows get the entity back without it being stored. A repository error keeps its
        // HTTP status and code in the TokenException.
        try {
            // The token is only stored here for authorization code requests.
            if (!Strings.isBlank(generatedAuthorizationCodeId)) {
                final ITokensRepository tokensRepository = dbService.getTokensRepository();
                tokensRepository.insert(tokenEntity);
            }
        } catch (ServiceException e) {
            throw new TokenException(e.getMessage(), e, e.getHttpStatus().value(), e.getCode(), String.format("Failed to insert token into database: %s", e.getDeveloperMessage()));
        }

        // jti and clientId stay in this thread's MDC after return, since nothing here removes
        // them.
        MDC.put("jti", token.getJti());
        if (token.getClientId() != null) {
            MDC.put("clientId", token.getClientId());
        }

        // Reached only after any required insert succeeded, so a failed insert throws before the
        // audit entry is written.
        auditLogger.loginSuccess(token);

        if (generatedRefreshTokenId != null) {
            // The refresh token is logged without its signature. The user shown falls back to the
            // token URI when tokenJson has no email.
            String formattedRefreshToken = formatTokenForLogging(generatedRefreshTokenId);
            logger.info("Created token for {} [jwt: {}] [hash: {}] [refresh_token: {}]",
                    tokenJson.optString("email", token.getURI()),
                    token.getTokenIdForLogging(),
                    token.getHash(),
                    formattedRefreshToken);
        } else {
            logger.info("Created token for {} [jwt: {}] [hash: {}]",
                    tokenJson.optString("email", token.getURI()),
                    token.getTokenIdForLogging(),
                    token.getHash());
        }

        return tokenEntity;
    }
}
