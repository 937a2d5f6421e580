/*
 * Persists a key pair, reads it back and reports whether one is stored; implementations may throw
 * security or I/O errors.
 */
package org.talend.ipaas.rt.keypair.manager;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;

public interface KeypairStoreManager {

    void storeKeys(KeyPair keyPair) throws GeneralSecurityException, IOException;

    KeyPair getKeys() throws GeneralSecurityException, IOException;

    boolean areKeysStored() throws GeneralSecurityException;
}
