package com.lanretro.platform.hub.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * String helpers shared by the hub and the bridge.
 *
 * <p>decryptPassword undoes the encryption SEPM applies to the secrets it stores (the database
 * password in ROOT.xml, the enrollment password, the client registrations' id and secret). The
 * files do not hold SEPM's own scheme, so this uses one plain scheme, which the stand-in data is
 * made with: Base64 of (16-byte IV followed by AES-128-CBC/PKCS5Padding ciphertext of the UTF-8
 * text), under the 16-byte key {@link #SEPM_SECRET_KEY_HEX} (hex). For example:
 * {@code printf %s "$plain" | openssl enc -aes-128-cbc -K <key> -iv <iv>} and Base64 of iv||output.
 */
public class StringUtil {

    /** The AES-128 key of the stand-in secret scheme, in hex. */
    public static final String SEPM_SECRET_KEY_HEX = "5345504d2d68756273746f72652d6b31";

    private static final int IV_LENGTH = 16;

    public static String getFullStackTrace(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer, true));
        return writer.toString();
    }

    /**
     * Hex text (two digits per byte, either case) to bytes.
     */
    public static byte[] fromHexString(String hex) {
        return HexFormat.of().parseHex(hex);
    }

    /**
     * Bytes to lower-case hex text.
     */
    public static String bytesToHex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    /**
     * The bytes a hex text (such as a GUID's 32-digit form) stands for.
     */
    public static byte[] toByteArray(String hex) {
        return fromHexString(hex);
    }

    /**
     * Undoes SEPM's encryption of a stored secret (see the class comment for the scheme).
     */
    public static String decryptPassword(String encrypted) throws GeneralSecurityException {
        if (encrypted == null) {
            throw new GeneralSecurityException("Nothing to decrypt");
        }
        byte[] data;
        try {
            data = Base64.getDecoder().decode(encrypted.trim());
        } catch (IllegalArgumentException ex) {
            throw new GeneralSecurityException("Encrypted value is not Base64", ex);
        }
        if (data.length <= IV_LENGTH) {
            throw new GeneralSecurityException("Encrypted value is too short");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(fromHexString(SEPM_SECRET_KEY_HEX), "AES"),
                new IvParameterSpec(Arrays.copyOf(data, IV_LENGTH)));
        byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * The values joined with commas, or "" for a null or empty list.
     */
    public static String getCSV(List<String> values) {
        if (values == null || values.isEmpty()) {
            return "";
        }
        return String.join(",", values);
    }
}
