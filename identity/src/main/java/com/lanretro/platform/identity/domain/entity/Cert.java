/*
 * Stores an RSA key pair inside the JSON document as base64 text, "pub" in X.509 form and "priv"
 * in PKCS#8 form, and caches the decoded KeyPair in a field. The pair is either given to a
 * constructor, which encodes it at once, or rebuilt lazily by getKeyPair from the stored text.
 * toPublicJWK then publishes only the public half as a signing key whose key id is the document
 * id. keypairIds is kept in a plain field outside the JSON, so toJSON does not carry it.
 */
package com.lanretro.platform.identity.domain.entity;

import static com.lanretro.platform.identity.domain.constants.DBConstants.CERTSTYPE;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

/**
 * Cert represents a general key pair
 */
public class Cert extends IDBaseDocument {
    
    private static final int CURVERSION = 1;
    private static final Base64.Encoder base64Encoder = Base64.getEncoder();
    private static final Base64.Decoder base64Decoder = Base64.getDecoder();
    
    /**
     * Cache of the decoded pair; it is null until setKeyPair runs, either from a constructor or
     * from the first successful getKeyPair.
     */
    private KeyPair keyPair;
    
    private String keypairIds;
    
    public Cert(final String customerId, final String domainId, final String id, final KeyPair keyPair) {
        super(customerId, domainId, id, CERTSTYPE, CURVERSION);
        setKeyPair(keyPair);
    }
    
    public Cert (final String customerId, final String domainId, final String id, final String keypairIds) {
        super(customerId, domainId, id, CERTSTYPE, CURVERSION);
        setKeypairIds(keypairIds);
    }
    
    public Cert(final String id, final String json) {
        super(id, json);
    }
    
    public Cert(final String id, final Map<String, Object> map) {
        super(id, map);
        // An absent "keypair_ids" gives an empty string here, while the JSON text constructor
        // leaves the field null.
        setKeypairIds(jsonObject.optString("keypair_ids"));
    }
    
    public KeyPair getKeyPair() {
        if (keyPair == null) {
            try {
                // Decoding a missing or malformed base64 value throws a runtime exception, which
                // the first catch below passes on to the caller.
                byte[] publicKeyBytes = base64Decoder.decode(jsonObject.optString("pub", null));
                PublicKey publicKey = KeyFactory.getInstance("RSA")
                                                .generatePublic(new X509EncodedKeySpec(publicKeyBytes));
                
                byte[] privateKeyBytes = base64Decoder.decode(jsonObject.optString("priv", null));
                PrivateKey privateKey = KeyFactory.getInstance("RSA")
                                                  .generatePrivate(new PKCS8EncodedKeySpec(privateKeyBytes));
                
                // Going through setKeyPair caches the pair and rewrites "pub" and "priv" from the
                // decoded keys.
                setKeyPair(new KeyPair(publicKey, privateKey));
            } catch (RuntimeException rde) {
                throw rde;
            } catch (Exception e) {
                // key decoding failures leave the key pair unset
            }
        }
        // Null here means a checked key-factory failure, such as an invalid key spec, was
        // swallowed above.
        return keyPair;
    }
    
    /**
     * The pair must be non-null with both halves present, since both are encoded immediately into
     * the JSON.
     */
    public void setKeyPair(final KeyPair keyPair) {
        this.keyPair = keyPair;
        jsonObject.put("pub", base64Encoder.encodeToString(keyPair.getPublic().getEncoded()));
        jsonObject.put("priv", base64Encoder.encodeToString(keyPair.getPrivate().getEncoded()));
    }
    
    public String getKeypairIds() {
        return keypairIds;
    }
    
    public void setKeypairIds(final String keypairIds) {
        this.keypairIds = keypairIds;
    }
    
    public String getExpires() {
        return jsonObject.optString("e", null);
    }
    
    @Deprecated
    public void setExpires(final String expires) {
        jsonObject.put("e", expires);
    }
    
    @Override
    public String toString() {
        return String.format("Certs[customerId=%s, domainId=%s, id=%s, created=%s, modified=%s, keypairIds=%s, "
                             + "expires=%s]",
                             getCustomerId() == null ? "null" : getCustomerId(),
                             getDomainId() == null ? "null" : getDomainId(),
                             getId(),
                             getCreated(),
                             getModified(),
                             keypairIds,
                             getExpires());
    }
    
    public String toJSON() {
        return this.jsonObject.toString();
    }
    
    /**
     * Builds an RS256 signing key from the public half only, so getKeyPair must be able to produce
     * a pair first.
     */
    public JWK toPublicJWK() {
        return new RSAKey.Builder((RSAPublicKey) this.getKeyPair().getPublic())
                /* Indicates that the key is for signing */
                .keyUse(KeyUse.SIGNATURE)
                /* Indicates the signing algorithm performed with this key */
                .algorithm(JWSAlgorithm.RS256)
                /* Indicates identity ID used for routing public key requests */
                .keyID(this.getId())
                .build();
    }
}
