/*
 * Builds the KeypairStoreManager for a requested storage type after checking that the directory
 * does not already hold keys in the other format. Mixing formats is rejected with
 * IllegalStateException, so an existing pair is not silently ignored and replaced by a new one.
 */
package org.talend.ipaas.rt.keypair.manager.impl;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;

import org.talend.ipaas.rt.keypair.manager.KeypairStoreManager;

public final class KeypairStoreFactory {

    private KeypairStoreFactory() {
    }

    public static KeypairStoreManager initializeStore(final KeyFactory keyFactory,
                                                      final KeypairStoreType keypairStoreType,
                                                      final Path keypairDir,
                                                      final String keyStoreType,
                                                      final String keyStorePassword) throws GeneralSecurityException, IOException {

        switch (keypairStoreType) {
        case KEYSTORE:
            // Both key files must exist to count as a file store; a lone public.key or private.key
            // does not block keystore use.
            if (Files.exists(keypairDir.resolve(KeyFileStoreManagerImpl.PUBLIC_KEY_FILE_NAME))
                    && Files.exists(keypairDir.resolve(KeyFileStoreManagerImpl.PRIVATE_KEY_FILE_NAME))) {
                throw new IllegalStateException("Keypair manager is configured to use keystore but found key pair stored using another "
                        + "storage type. Check documentation for keypair manager configuration.");
            }
            return new KeyStoreManagerImpl(keyFactory, keypairDir, keyStoreType, keyStorePassword);
        case FILESTORE:
            // Either keystore file blocks file storage, whether it is PKCS12 or JCEKS; a type
            // mismatch between keystores is checked by KeyStoreManagerImpl itself.
            if (Files.exists(keypairDir.resolve(KeyStoreManagerImpl.KEY_STORE_FILE_NAME_PKCS12))
                    || Files.exists(keypairDir.resolve(KeyStoreManagerImpl.KEY_STORE_FILE_NAME_JCEKS))) {
                throw new IllegalStateException("Keypair manager is configured to use file store but found key pair stored using another "
                        + "storage type. Check documentation for keypair manager configuration.");
            }
            return new KeyFileStoreManagerImpl(keyFactory, keypairDir);
        default:
            throw new IllegalStateException("keypair store type is not supported");
        }
    }

}
