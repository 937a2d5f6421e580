/*
 * Keeps a key pair inside a password-protected PKCS12 or JCEKS keystore file in the given
 * directory. The constructor validates the type, refuses a directory holding the other type's
 * keystore, and either loads the existing file or starts an empty store. Each key is saved under a
 * fixed alias as a secret-key entry that wraps its encoded bytes. Reading goes by alias, and the
 * key factory rebuilds the public and private keys, so the factory's algorithm must match the
 * stored keys.
 */
package org.talend.ipaas.rt.keypair.manager.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.spec.SecretKeySpec;

import org.talend.ipaas.rt.keypair.manager.KeypairStoreManager;

public class KeyStoreManagerImpl implements KeypairStoreManager {

    static final String KEY_STORE_FILE_NAME_PKCS12 = "engine-keystore.p12";

    static final String KEY_STORE_FILE_NAME_JCEKS = "engine-keystore.jceks";

    private static final String KEY_STORE_TYPE_PKCS12 = "PKCS12";

    private static final String KEY_STORE_TYPE_JCEKS = "JCEKS";

    private static final String PRIVATE_KEY_ALIAS = "engine_private_key";

    private static final String PUBLIC_KEY_ALIAS = "engine_public_key";

    private final KeyStore keyStore;

    private final File keyStoreFile;

    private final char[] keyStorePass;

    private final KeyFactory keyFactory;

    public KeyStoreManagerImpl(final KeyFactory keyFactory, final Path keypairDir, final String keyStoreType, final String keyStorePassword)
            throws GeneralSecurityException, IOException {

        // Type matching ignores case, so 'pkcs12' and 'jceks' are accepted.
        if (!KEY_STORE_TYPE_PKCS12.equalsIgnoreCase(keyStoreType)
                && !KEY_STORE_TYPE_JCEKS.equalsIgnoreCase(keyStoreType)) {
            throw new GeneralSecurityException("The only PKCS12 and JCEKS keystore types are supported.");
        }

        // Refuses to start a second keystore beside an existing one: asking for PKCS12 while
        // engine-keystore.jceks exists, or the reverse, throws.
        if ((KEY_STORE_TYPE_PKCS12.equalsIgnoreCase(keyStoreType) && Files.exists(keypairDir.resolve(KEY_STORE_FILE_NAME_JCEKS)))
                || (KEY_STORE_TYPE_JCEKS.equalsIgnoreCase(keyStoreType) && Files.exists(keypairDir.resolve(KEY_STORE_FILE_NAME_PKCS12)))) {
            throw new IllegalStateException("Keypair manager is configured to use keystore of one type but found keystore "
                    + "of another type. Check documentation for keypair manager configuration.");
        }

        this.keyFactory = keyFactory;
        this.keyStore = KeyStore.getInstance(keyStoreType);
        final String keyStoreFileName = KEY_STORE_TYPE_PKCS12.equalsIgnoreCase(keyStoreType) ? KEY_STORE_FILE_NAME_PKCS12 : KEY_STORE_FILE_NAME_JCEKS;
        this.keyStoreFile = keypairDir.resolve(keyStoreFileName).toFile();
        // The password is trimmed, so ' secret ' and 'secret' open the same store.
        this.keyStorePass = keyStorePassword.trim().toCharArray();

        if (this.keyStoreFile.exists()) {
            this.keyStore.load(new FileInputStream(this.keyStoreFile), this.keyStorePass);
        } else {
            // Loading with a null stream initialises an empty keystore, which reaches disk only
            // when storeKey runs.
            this.keyStore.load(null, this.keyStorePass);
        }
    }

    /**
     * Every call rewrites the whole keystore file with all current entries, so storeKeys writes it
     * twice; each entry is protected with the keystore password.
     */
    private void storeKey(final String alias, final byte[] key, final String algorithm) throws GeneralSecurityException, IOException {
        final KeyStore.SecretKeyEntry secret = new KeyStore.SecretKeyEntry(new SecretKeySpec(key, algorithm));
        keyStore.setEntry(alias, secret, new KeyStore.PasswordProtection(keyStorePass));

        if (!keyStoreFile.exists()) {
            keyStoreFile.createNewFile();
        }

        keyStore.store(new FileOutputStream(keyStoreFile), keyStorePass);
    }

    /**
     * Returns the encoded bytes held in the secret-key entry, which storeKeys filled with the
     * keys' own encodings.
     */
    private byte[] getKey(final String alias) throws GeneralSecurityException {
        return keyStore.getKey(alias, keyStorePass).getEncoded();
    }

    public void storeKeys(final KeyPair keyPair) throws GeneralSecurityException, IOException {
        storeKey(PUBLIC_KEY_ALIAS, keyPair.getPublic().getEncoded(), keyPair.getPublic().getAlgorithm());
        storeKey(PRIVATE_KEY_ALIAS, keyPair.getPrivate().getEncoded(), keyPair.getPrivate().getAlgorithm());
    }

    public KeyPair getKeys() throws GeneralSecurityException {
        final byte[] publicKey = getKey(PUBLIC_KEY_ALIAS);
        final byte[] privateKey = getKey(PRIVATE_KEY_ALIAS);
        return new KeyPair(
                keyFactory.generatePublic(new X509EncodedKeySpec(publicKey)),
                keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKey)));
    }

    /**
     * Checks only the in-memory keystore loaded at construction, not the file on disk.
     */
    public boolean areKeysStored() throws GeneralSecurityException {
        return keyStore.containsAlias(PRIVATE_KEY_ALIAS) && keyStore.containsAlias(PUBLIC_KEY_ALIAS);
    }

}
