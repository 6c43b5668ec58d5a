/*
 * Hashes passwords with a JCE PBKDF secret-key algorithm chosen by name at construction, and
 * verifies them against stored colon-separated strings. encode draws a fresh random salt, derives
 * a key with the fixed iteration count and packs the fields; isEqual splits a stored string by the
 * INDEX constants, rederives with the stored salt, iteration count and key length, and compares
 * the byte arrays. Stored counts and lengths win over the constants, so hashes made with other
 * settings still verify.
 */
package com.lanretro.platform.servicelib;

import com.lanretro.platform.r3.commons.core.utils.Strings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for handling operations on Password hashed using PBKDF algorithm
 *
 */
public class PBKDFEncoder implements IPasswordEncoder {
    private static final Logger LOGGER = LoggerFactory.getLogger(PBKDFEncoder.class);
    /**
     * Salt and key sizes are in bytes; BITCOUNT turns them into the bit length PBEKeySpec expects,
     * e.g. 24 * 8 = 192 bits.
     */
    private static final int SALTSIZE = 24;
    private static final int HASHSIZE = 24;
    /**
     * Used only when encoding; verification reads the count from the stored string.
     */
    private static final int ITERATIONS = 600000;
    private static final int BITCOUNT = 8;
    public static final int ITERATIONSINDEX = 0;
    public static final int SALTINDEX = 1;
    public static final int KEYINDEX = 2;
    public static final int ALGORITHMINDEX = 3;
    public static final String FIELDSEPARATOR = ":";

    private final String algorithm;

    /**
     * The name goes straight to SecretKeyFactory.getInstance, so an unknown name fails only at the
     * first encode or isEqual, with NoSuchAlgorithmException.
     */
    public PBKDFEncoder(final String algorithm) {
        this.algorithm = algorithm;
    }

    @Override
    public String encode(final String rawPassword) throws NoSuchAlgorithmException, InvalidKeySpecException {
        if (Strings.isBlank(rawPassword)) {
            throw new IllegalArgumentException("Password cannot be empty or null");
        }

        // Generate a random salt
        SecureRandom secureRandom = new SecureRandom();
        byte[] salt = new byte[SALTSIZE];
        secureRandom.nextBytes(salt);

        // Hash the password
        String derivedKey = Strings.toHex(getDerivedKey(rawPassword.toCharArray(), salt, ITERATIONS, HASHSIZE, algorithm));

        // Stored form is iterations:saltHex:keyHex:algorithm, e.g. 600000, then 48 hex digits, 48
        // hex digits, algorithm. Field order must match the INDEX constants.
        return ITERATIONS + FIELDSEPARATOR
                + Strings.toHex(salt) + FIELDSEPARATOR
                + derivedKey + FIELDSEPARATOR
                + algorithm;
    }

    @Override
    public boolean isEqual(final String rawPassword, final String encodedPassword) throws NoSuchAlgorithmException,
            InvalidKeySpecException {
        if (Strings.isBlank(rawPassword)) {
            throw new IllegalArgumentException("Password cannot be empty or null");
        }

        if (Strings.isBlank(encodedPassword)) {
            throw new IllegalArgumentException("Encoded Password cannot be empty or null");
        }

        // Decode stored password field
        String[] fields = encodedPassword.split(FIELDSEPARATOR);
        // A stored string with fewer than three fields makes these lookups throw
        // ArrayIndexOutOfBoundsException, and a non-numeric first field throws
        // NumberFormatException.
        int iterations = Integer.parseInt(fields[ITERATIONSINDEX]);
        byte[] salt = Strings.hexToBytes(fields[SALTINDEX]);
        byte[] derivedKey = Strings.hexToBytes(fields[KEYINDEX]);

        // Log an error if the algorithm in the encoded password doesn't match the configured one
        String algorithmInEncodedPassword = getAlgorithm(fields);
        // A mismatch is only logged and verification still derives with this encoder's algorithm;
        // a three-field string yields null here and skips the check.
        if (!Strings.isBlank(algorithmInEncodedPassword) && !algorithmInEncodedPassword.equalsIgnoreCase(this.algorithm)) {
            LOGGER.error("Encoded Password algorithm {} does not match with the algorithm being used {}",
                    algorithmInEncodedPassword, this.algorithm);
        }

        // Passing the stored key's length, e.g. 24 bytes from 48 hex digits, makes the new key
        // comparable byte for byte.
        byte[] derivedKeyNew = getDerivedKey(rawPassword.toCharArray(), salt, iterations, derivedKey.length, this.algorithm);

        // Compare
        return MessageDigest.isEqual(derivedKey, derivedKeyNew);
    }

    @Override
    public String getAlgorithm() {
        return this.algorithm;
    }

    @Override
    public String getAlgorithm(final String encodedPassword) throws Exception {
        if (Strings.isBlank(encodedPassword)) {
            throw new IllegalArgumentException("Encoded Password cannot be empty or null");
        }

        return getAlgorithm(encodedPassword.split(FIELDSEPARATOR));
    }

    @Override
    public int getIterations() {
        return ITERATIONS;
    }

    private byte[] getDerivedKey(final char[] rawPassword, final byte[] salt, final int iterations, final int bytes,
            final String algorithm) throws NoSuchAlgorithmException, InvalidKeySpecException {
        PBEKeySpec pbeKeySpec = new PBEKeySpec(rawPassword, salt, iterations, bytes * BITCOUNT);
        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(algorithm);
        return secretKeyFactory.generateSecret(pbeKeySpec).getEncoded();
    }

    /**
     * Only an exact four-field split carries an algorithm; three fields or a longer split returns
     * null.
     */
    private String getAlgorithm(final String[] fields) {
        if (fields.length == 4) {
            return fields[ALGORITHMINDEX];
        }

        return null;
    }
}
