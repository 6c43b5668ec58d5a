/*
 * Builds signed Token objects for tests from fluent setters, signing each with a key pair
 * generated in process. build first obtains a key pair and key id, then creates a Token whose
 * verifier checks, in order, the key id, the signature, a four-minute age window and expiry, and
 * finally signs it. Key pairs and ids are cached in static maps keyed by algorithm and size, so
 * builders with the same settings in one JVM normally share them. Each builder fixes its pair on
 * the first build, and later algorithm or size changes do not affect it.
 */
package com.lanretro.platform.identity.tokens;

import com.lanretro.platform.identity.util.TokenIdentifiers;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import static com.lanretro.platform.identity.constants.AuthStatusCode.CODE_INVALID_TOKEN;
import static com.lanretro.platform.identity.constants.AuthStatusCode.CODE_OAUTH2_INVALID_REQUEST;

public class TestTokenBuilder {

    /**
     * Keyed by algorithm name joined to key size, such as RSA2048, and always written together
     * with keyIds under the same key.
     */
    private static final Map<String,KeyPair> keyPairs = new ConcurrentHashMap<>(); // cache generated keys for testing

    /**
     * Whether an entry exists here decides if generateKeypair must create a new pair.
     */
    private static final Map<String,String> keyIds = new ConcurrentHashMap<>(); // cache generated key ids for testing

    private String issuer = "https://issuer.example.com";

    private String customerId;

    private String domainId;

    private String uri;

    private String privs;

    private String scope;

    private String clientId;

    private String ownerUri;

    /**
     * Seconds, set by ttlSeconds; stays 0 unless set.
     */
    private int ttl;

    private volatile String keyPairAlgorithm = "RSA";

    private volatile int keyPairSize = 2048;

    /**
     * Volatile so the unlocked check in generateKeypair sees a fully published pair.
     */
    private volatile KeyPair keyPair;

    /**
     * Acts as the initialised flag; it is written after keyPair, so a non-null keyId implies
     * keyPair is set.
     */
    private volatile String keyId;

    /**
     * Other fields stay null and the issuer keeps its default until set.
     */
    public TestTokenBuilder(final String customerId, final String domainId, final String uri) {

        this.customerId = customerId;
        this.domainId = domainId;
        this.uri = uri;
    }

    /**
     * Repeated builds on one instance reuse the same key pair and key id, and every token's
     * verifier checks against them.
     */
    public Token build() throws TokenException {

        try {
            // An unknown algorithm throws NoSuchAlgorithmException; an unsupported size instead
            // makes initialize throw the unchecked InvalidParameterException, which passes through
            // here.
            generateKeypair();
        } catch (final NoSuchAlgorithmException e){
            throw new TokenException(
                CODE_OAUTH2_INVALID_REQUEST.getReason(),
                e,
                400,
                CODE_OAUTH2_INVALID_REQUEST.value(),
                "Invalid signing algorithm or keysize specified"
            );
        }

        // create new signed token
        final Token token = new Token(
            issuer,
            customerId,
            domainId,
            clientId,
            uri,
            privs,
            scope,
            ownerUri,
            null,
            ttl,
            (t) -> {
                // check the key id
                if (!keyId.equals(t.getKeyId())) {
                    // The verifier reads this builder's keyId and keyPair when it runs; each
                    // failed check throws with status 401, and later checks are skipped.
                    throw new TokenException(
                        CODE_INVALID_TOKEN.getReason(),
                        401,
                        CODE_INVALID_TOKEN.value(),
                        "Incorrect key identifier"
                    );
                }

                if (!t.verify(keyPair.getPublic())) {
                    throw new TokenException(
                        CODE_INVALID_TOKEN.getReason(),
                        401,
                        CODE_INVALID_TOKEN.value(),
                        "Token signature verification failed"
                    );
                }

                // reject tokens created more than 4 minutes ago
                final Date now = new Date();
                // 240_000 ms is four minutes: a token created at time t is rejected once now
                // passes t + 240000 ms, even when its ttl is longer.
                final Date limitedExpirationDate = new Date(t.getCreateDate().getTime() + 240_000);

                if (now.after(limitedExpirationDate)) {
                    throw new TokenException(
                        CODE_INVALID_TOKEN.getReason(),
                        401,
                        CODE_INVALID_TOKEN.value(),
                        "Token not created in last 4 minutes"
                    );
                }
                // Expiry is checked separately, so a short ttl can reject a token well inside the
                // four-minute window.
                if (t.getExpireDate().before(now)) {
                    throw new TokenException(
                        CODE_INVALID_TOKEN.getReason(),
                        401,
                        CODE_INVALID_TOKEN.value(),
                        "Token has expired"
                    );
                }
            },
            null,
            null,
            null
        );

        // The key id given here is the one the verifier compares against.
        token.sign(keyPair.getPrivate(), keyId);

        return token;
    }

    public TestTokenBuilder issuer(final String issuer){
        // Unlike the other setters, issuer rejects null with a NullPointerException.
        this.issuer = Objects.requireNonNull(issuer, "issuer");
        return this;
    }

    public TestTokenBuilder customerId(final String customerId) {
        this.customerId = customerId;
        return this;
    }

    public TestTokenBuilder domainId(final String domainId) {
        this.domainId = domainId;
        return this;
    }

    public TestTokenBuilder uri(final String uri) {
        this.uri = uri;
        return this;
    }

    public TestTokenBuilder privileges(final String privileges) {
        this.privs = privileges;
        return this;
    }

    public TestTokenBuilder scope(final String scope) {
        this.scope = scope;
        return this;
    }

    public TestTokenBuilder clientId(final String clientId) {
        this.clientId = clientId;
        return this;
    }

    public TestTokenBuilder ownerUri(final String ownerUri) {
        this.ownerUri = ownerUri;
        return this;
    }

    public TestTokenBuilder ttlSeconds(final int ttlSeconds) {
        this.ttl = ttlSeconds;
        return this;
    }

    // advanced test options
    protected TestTokenBuilder keyPairAlgorithm(final String keyPairAlgorithm) {
        this.keyPairAlgorithm = keyPairAlgorithm;
        return this;
    }

    protected TestTokenBuilder keyPairSize(final int keyPairSize) {
        this.keyPairSize = keyPairSize;
        return this;
    }

    /**
     * Double-checked locking: the unlocked test avoids taking the lock once keyId is set, and the
     * inner test stops two threads on this instance from both assigning.
     */
    private void generateKeypair() throws NoSuchAlgorithmException {

        if (keyId == null) {
            synchronized (this) {
                if (keyId == null) {
                    // For example, "RSA" with 2048 gives the cache key RSA2048.
                    String mapKey = keyPairAlgorithm+keyPairSize;
                    String id = keyIds.getOrDefault(mapKey, null);
                    KeyPair pair = keyPairs.getOrDefault(mapKey, null);
                    // A cached id means keyPairs already holds the matching pair stored with it,
                    // so it is reused as is.
                    if (id == null) {
                        final KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance(keyPairAlgorithm);
                        keyGenerator.initialize(keyPairSize);
                        pair = keyGenerator.genKeyPair();
                        id = TokenIdentifiers.newUrlSafeBase64Id();
                        keyPairs.put(mapKey, pair);
                        keyIds.put(mapKey, id);
                    }
                    // keyPair is assigned before keyId because keyId is the flag that other
                    // threads test.
                    keyPair = pair;
                    keyId = id;
                }
            }
        }
    }

}
