/*
 * Holds the settings for engine encryption: the key pair directory, whether a keystore is used,
 * and its type and password. The libraries path is built once per instance from the karaf.base
 * system property followed by "/lib/tmc/crypto". Every value is fixed at construction, and only
 * getters are exposed.
 */
package org.talend.ipaas.rt.jobserver.client;

public class EngineEncryptionConfiguration {

    public EngineEncryptionConfiguration(String keyPairDirectory, boolean useKeyStore, String keyStoreType,
                                         String keyStorePassword) {
        this.keyPairDirectory = keyPairDirectory;
        this.useKeyStore = useKeyStore;
        this.keyStoreType = keyStoreType;
        this.keyStorePassword = keyStorePassword;
    }

    private final String encryptionLibrariesPath = System.getProperty("karaf.base") + "/lib/tmc/crypto";

    private String keyPairDirectory;

    private boolean useKeyStore;

    private String keyStoreType;

    private String keyStorePassword;

    public String getEncryptionLibrariesPath() {
        return encryptionLibrariesPath;
    }

    public String getKeyPairDirectory() {
        return keyPairDirectory;
    }

    public boolean isUseKeyStore() {
        return useKeyStore;
    }

    public String getKeyStoreType() {
        return keyStoreType;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

}
