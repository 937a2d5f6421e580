package org.talend.ipaas.rt.dts;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

/**
 * Suppresses access warnings for javax.xml.bind, which is not part of the default module path on
 * newer JDKs.
 */
@SuppressWarnings("restriction")
public final class SecretUtils {

    /**
     * Newline joins the fields before hashing; because no field may contain it, "a\nb"+"c" and
     * "a"+"b\nc" cannot yield the same signed text.
     */
    static final char DELIMITER = '\n';

    private static final String MAC_ALGO = "HmacSHA256";

    /**
     * Pinning the provider means a runtime without SunJCE fails with IllegalStateException instead
     * of silently using another implementation.
     */
    private static final String ENC_PROVIDER_NAME = "SunJCE";

    private SecretUtils() {
    }

    /**
     * Calculates a check code as the hex encoded, truncated HMAC-SHA256 of the given fields.
     * 
     * @param hexSecret hex encoded 32 byte secret
     * @return hex encoded check code
     * @throws IllegalArgumentException if an input is null or contains the delimiter, or the secret is invalid
     */
    public static String calculateCheckCode(String accountId, String bucketName, String objectKey,
            String hexSecret) throws IllegalArgumentException {
        validateInput(accountId);
        validateInput(bucketName);
        validateInput(objectKey);

        if (hexSecret == null) {
            throw new IllegalArgumentException("Secret is null");
        }

        // assert secret length, hex encoded so 256 bits == 32 bytes == 64 characters
        byte[] secret = DatatypeConverter.parseHexBinary(hexSecret);
        // A 64 hex character secret gives 32 bytes; e.g. 62 characters give 31 bytes and are
        // rejected here, while an odd count or non-hex character already fails in parseHexBinary.
        if (secret.length != 32) {
            throw new IllegalArgumentException("key must be 32 bytes");
        }

        final SecretKeySpec secretKey = new SecretKeySpec(secret, MAC_ALGO);

        final Mac hmac;
        try {
            hmac = Mac.getInstance(MAC_ALGO, ENC_PROVIDER_NAME);
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            // Should never happen in normal circumstances
            throw new IllegalStateException(e);
        }

        try {
            hmac.init(secretKey);
        } catch (InvalidKeyException e) {
            throw new IllegalArgumentException(e);
        }

        // Signed text is accountId, bucketName and objectKey in that order; reordering the
        // arguments changes every check code.
        final byte[] result = hmac.doFinal(generateSignature(accountId, bucketName, objectKey)
                .getBytes(StandardCharsets.UTF_8));

        // check code length, hex encoded so 128 bits == 16 bytes == 32 chars
        return DatatypeConverter.printHexBinary(Arrays.copyOfRange(result, 0, 16));
    }

    /**
     * Empty strings pass; only null and embedded newlines are rejected.
     */
    private static void validateInput(String input) throws IllegalArgumentException {
        if (input == null) {
            throw new IllegalArgumentException("Input is null");
        }

        // the delimiter separates the fields, so it must not appear inside one
        if (input.indexOf(DELIMITER) != -1) {
            throw new IllegalArgumentException(
                    "input contains character \n which is used as a delimiter");
        }
    }

    /**
     * A separator goes before every input but the first, so three fields give "a\nb\nc". An empty
     * first field leaves the builder empty, so the next field gets no separator.
     */
    private static String generateSignature(String... inputs) {
        StringBuilder sb = new StringBuilder();
        
        for (String in : inputs) {
            if (sb.length() > 0) {
                sb.append(DELIMITER);
            }
            sb.append(in);
        }

        return sb.toString();
    }
}
