package org.talend.ipaas.rt.keypair.manager.impl;

/**
 * Layout used to persist the container key pair on disk.
 */
public enum KeypairStoreType {
    /**
     * Separate public and private key files
     */
    FILESTORE,

    /**
     * JCEKS or PKCS12 keystore
     */
    KEYSTORE

}
