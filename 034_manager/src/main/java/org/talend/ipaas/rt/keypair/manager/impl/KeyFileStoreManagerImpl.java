/*
 * Saves a key pair as two files in one directory, the public key in X.509 encoding and the private
 * key in PKCS#8 encoding, and rebuilds the pair from those bytes with the supplied key factory.
 * Keys count as stored only when both files exist.
 */
package org.talend.ipaas.rt.keypair.manager.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.talend.ipaas.rt.keypair.manager.KeypairStoreManager;

public class KeyFileStoreManagerImpl implements KeypairStoreManager {

    static final String PUBLIC_KEY_FILE_NAME = "public.key";

    static final String PRIVATE_KEY_FILE_NAME = "private.key";

    private final Path privateKeyFile;

    private final Path publicKeyFile;

    private final KeyFactory keyFactory;

    /**
     * The directory is neither created nor checked here; only the two file paths are fixed.
     */
    public KeyFileStoreManagerImpl(final KeyFactory keyFactory, final Path keypairDir) {
        this.keyFactory = keyFactory;
        this.publicKeyFile = keypairDir.resolve(PUBLIC_KEY_FILE_NAME);
        this.privateKeyFile = keypairDir.resolve(PRIVATE_KEY_FILE_NAME);
    }

    /**
     * Files.copy without copy options fails when a target already exists, so this expects neither
     * file to be present; the public key file is written first.
     */
    public void storeKeys(final KeyPair keyPair) throws IOException {
        Files.copy(
                new ByteArrayInputStream(new X509EncodedKeySpec(keyPair.getPublic().getEncoded()).getEncoded()),
                publicKeyFile);
        Files.copy(
                new ByteArrayInputStream(new PKCS8EncodedKeySpec(keyPair.getPrivate().getEncoded()).getEncoded()),
                privateKeyFile);
    }

    public KeyPair getKeys() throws GeneralSecurityException, IOException {
        // Both files must be readable; a missing file makes readAllBytes throw before any key is
        // decoded.
        byte[] publicKey = Files.readAllBytes(publicKeyFile);
        byte[] privateKey = Files.readAllBytes(privateKeyFile);
        return new KeyPair(
                keyFactory.generatePublic(new X509EncodedKeySpec(publicKey)),
                keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKey)));
    }

    public boolean areKeysStored() {
        return Files.exists(publicKeyFile) && Files.exists(privateKeyFile);
    }

}
