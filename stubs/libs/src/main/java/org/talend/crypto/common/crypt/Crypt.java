/*
 * Stand-in for the vendor's crypto library (org.talend.crypto.common.crypt), which is not served:
 * only the members the engine calls, with a scheme of its own on the JDK's crypto.
 */
package org.talend.crypto.common.crypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.talend.crypto.common.exception.WrongArgumentException;

/**
 * Container key pairs (RSA 2048) and data encrypted for a container: a fresh AES-256 key encrypts
 * the text (GCM), and the container's public key wraps that AES key (RSA-OAEP, SHA-256). Wrapped
 * data is {@code VERSION:wrappedKey:iv:cipherText}, each part in Base64.
 */
public class Crypt {

    private static final String KEY_PAIR_ALGO = "RSA";

    private static final String RSA_CIPHER = "RSA/ECB/OAEPPadding";

    private static final OAEPParameterSpec OAEP = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256,
            PSource.PSpecified.DEFAULT);

    private static final String AES_CIPHER = "AES/GCM/NoPadding";

    private final String version;

    Crypt(String version) {
        this.version = version;
    }

    public String getContainerKeyPairAlgo() {
        return KEY_PAIR_ALGO;
    }

    public KeyPair generateContainerKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_PAIR_ALGO);
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public String serializeContainerPublicKey(PublicKey publicKey) {
        return Base64.getEncoder().encodeToString(publicKey.getEncoded());
    }

    /**
     * The cloud's side: encrypts the text for the container whose serialized public key is given.
     */
    public String encryptForContainer(String serializedPublicKey, String text) throws WrongArgumentException {
        try {
            PublicKey publicKey = KeyFactory.getInstance(KEY_PAIR_ALGO)
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(serializedPublicKey)));
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(256);
            SecretKey aesKey = keyGenerator.generateKey();
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher rsa = Cipher.getInstance(RSA_CIPHER);
            rsa.init(Cipher.ENCRYPT_MODE, publicKey, OAEP);
            Cipher aes = Cipher.getInstance(AES_CIPHER);
            aes.init(Cipher.ENCRYPT_MODE, aesKey, new GCMParameterSpec(128, iv));
            Base64.Encoder b64 = Base64.getEncoder();
            return version + ":" + b64.encodeToString(rsa.doFinal(aesKey.getEncoded())) + ":" + b64.encodeToString(iv)
                    + ":" + b64.encodeToString(aes.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new WrongArgumentException("cannot encrypt for the container public key", e);
        }
    }

    public String decryptAtContainer(PrivateKey privateKey, String data) throws WrongArgumentException {
        try {
            String[] parts = data.split(":");
            if (parts.length != 4 || !version.equals(parts[0])) {
                throw new IllegalArgumentException("not " + version + " wrapped data");
            }
            Base64.Decoder b64 = Base64.getDecoder();
            Cipher rsa = Cipher.getInstance(RSA_CIPHER);
            rsa.init(Cipher.DECRYPT_MODE, privateKey, OAEP);
            SecretKey aesKey = new SecretKeySpec(rsa.doFinal(b64.decode(parts[1])), "AES");
            Cipher aes = Cipher.getInstance(AES_CIPHER);
            aes.init(Cipher.DECRYPT_MODE, aesKey, new GCMParameterSpec(128, b64.decode(parts[2])));
            return new String(aes.doFinal(b64.decode(parts[3])), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new WrongArgumentException("cannot decrypt the data at the container", e);
        }
    }
}
