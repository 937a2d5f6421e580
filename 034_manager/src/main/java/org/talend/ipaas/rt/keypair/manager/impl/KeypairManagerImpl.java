/*
 * Provides the container key pair used to publish a public key and decrypt incoming data. init
 * either loads a previously stored pair through a KeypairStoreManager chosen from the setters'
 * values, or starts a background thread running run() to generate one, guarded by a one-shot
 * latch. getSerializedPublicKey and decryptAtContainer block on that latch until generation
 * finishes, then use the shared keyPair field. Setters must be called before init, and destroy
 * clears the pair.
 */
package org.talend.ipaas.rt.keypair.manager.impl;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.crypto.common.crypt.Crypt;
import org.talend.crypto.common.crypt.CryptVersions;
import org.talend.crypto.common.exception.WrongArgumentException;
import org.talend.ipaas.rt.keypair.manager.KeypairManager;
import org.talend.ipaas.rt.keypair.manager.KeypairStoreManager;

public class KeypairManagerImpl implements KeypairManager, Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(KeypairManagerImpl.class);

    private static final String KEYPAIR_MANAGER_CONFIGURATION = "org.talend.ipaas.rt.keypair.manager";

    private static final String KEY_STORE_PASS_CONFIG_KEY = "keypair.keystore.password";

    private static final int KEY_STORE_GENERATED_PASSWORD_LENGTH = 30;

    /**
     * Fixed at construction to the current crypt version; it generates keys, names the key factory
     * algorithm and serialises the public key.
     */
    private final Crypt crypt = CryptVersions.getCurrent().getCrypt();

    /**
     * Set only while generation is pending and cleared afterwards; volatile so waiting threads see
     * either the latch or null.
     */
    private volatile CountDownLatch lock;

    private ConfigurationAdmin configurationAdmin;

    private KeyPair keyPair;

    private Path keypairDir;

    /**
     * should store key pair
     */
    private boolean storeKeypair;

    /**
     * should use store in secure key store
     */
    private boolean useKeyStore;

    /**
     * password of key store
     */
    private String keyStorePassword;

    /**
     * type of secure key store
     */
    private String keyStoreType;

    private KeypairStoreManager keypairStoreManager;

    /**
     * Defaults to KEYSTORE; init switches it to FILESTORE when useKeyStore is false.
     */
    private KeypairStoreType keypairStoreType = KeypairStoreType.KEYSTORE;

    public void setStoreKeypair(final boolean storeKeypair) {
        this.storeKeypair = storeKeypair;
    }

    public void setKeypairDir(final String keypairDir) {
        this.keypairDir = Paths.get(keypairDir);
    }

    public void setUseKeyStore(final boolean useKeyStore) {
        this.useKeyStore = useKeyStore;
    }

    public void setKeyStorePassword(final String keyStorePassword) {
        this.keyStorePassword = keyStorePassword;
    }

    public void setKeyStoreType(final String keyStoreType) {
        this.keyStoreType = keyStoreType;
    }

    public void setConfigurationAdmin(final ConfigurationAdmin configurationAdmin) {
        this.configurationAdmin = configurationAdmin;
    }

    public void init() throws IOException, GeneralSecurityException {
        if (keyPair != null) {
            throw new IllegalStateException("KeypairManager is already initialized.");
        }
        LOG.info("KeypairManager is configured to use {} for saving key-pair under '{}'",
                useKeyStore ? "secure keystore (" + keyStoreType + ")" : "separate non-secure files",
                this.keypairDir);

        if (!useKeyStore) {
            this.keypairStoreType = KeypairStoreType.FILESTORE;
        }

        if (storeKeypair) {
            // A generated password is written back to the configuration so a later start can
            // reopen the same keystore; a fresh random password would not open it.
            if (isEmpty(keyStorePassword) && useKeyStore) {
                LOG.info("KeyStore password is not specified -> it will be generated");
                keyStorePassword = generateKeyStorePassword();
                updateConfigKeyStorePassword(keyStorePassword);
            }

            // The store is only created when storing is enabled; otherwise keypairStoreManager
            // stays null, which the short-circuit below relies on.
            final KeyFactory keyFactory = KeyFactory.getInstance(crypt.getContainerKeyPairAlgo());
            this.keypairStoreManager = KeypairStoreFactory
                    .initializeStore(keyFactory, keypairStoreType, keypairDir, keyStoreType, keyStorePassword);
        }

        if (storeKeypair && this.keypairStoreManager.areKeysStored()) {
            LOG.info("Attempting to load key-pair from '{}'", this.keypairDir);
            this.keyPair = keypairStoreManager.getKeys();
        } else {
            // Generation runs off the calling thread, so init returns before a pair exists;
            // callers are held back by waitForKeyPair.
            lock = new CountDownLatch(1);
            new Thread(this).start(); // Unmanaged thread :(
        }
    }

    @Override
    public void run() {
        LOG.info("Generating key-pair.");
        // The latch is released in finally so waiters are not stuck if generation throws; they
        // then find keyPair null and get IllegalStateException.
        try {
            keyPair = crypt.generateContainerKeyPair();
        } finally {
            lock.countDown();
            lock = null;
        }
        // Saving happens after waiters are released, and a failure is only logged, leaving the
        // in-memory pair in use.
        if (storeKeypair) {
            LOG.info("Store key-pair to '{}'", this.keypairDir);
            try {
                storeKeypair();
            } catch (final Exception e) {
                LOG.error("Unable to store key-pair", e);
            }
        }
    }

    public void destroy() {
        this.keyPair = null;
    }

    @Override
    public String getCryptVersion() {
        return CryptVersions.getCurrent().name();
    }

    @Override
    public String getSerializedPublicKey() {
        waitForKeyPair();
        return crypt.serializeContainerPublicKey(keyPair.getPublic());
    }

    @Override
    public String decryptAtContainer(final String data) {
        waitForKeyPair();
        try {
            // The crypt version is taken from the wrapped data rather than the current version, so
            // data produced under another supported version is decrypted with its matching Crypt.
            return CryptVersions.getFromWrappedData(data).getCrypt().decryptAtContainer(keyPair.getPrivate(), data);
        } catch (final WrongArgumentException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Builds a 30-character password, each character picked uniformly by SecureRandom from a
     * 70-symbol alphabet (index 0 to 69), giving about 184 bits of randomness.
     */
    public static String generateKeyStorePassword() {
        final String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz%+,-.:@_";
        final SecureRandom random = new SecureRandom();

        return IntStream.range(0, KEY_STORE_GENERATED_PASSWORD_LENGTH)
                .map(i -> random.nextInt(chars.length()))
                .mapToObj(index -> (String.valueOf(chars.charAt(index))))
                .collect(Collectors.joining());
    }

    private void waitForKeyPair() throws IllegalStateException {
        // A null lock means generation already finished or never started; in both cases the
        // keyPair check below decides.
        if (null != lock) {
            try {
                lock.await();
            } catch (final InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        if (null == keyPair) {
            throw new IllegalStateException("KeypairManager is not initialized.");
        }
    }

    void storeKeypair() throws Exception {
        this.keypairStoreManager.storeKeys(keyPair);
    }

    private void updateConfigKeyStorePassword(final String keyStorePass) throws IOException {
        // Blank passwords are never persisted.
        if (isEmpty(keyStorePass)) {
            // nothing to store
            return;
        }

        final Configuration configuration = configurationAdmin.getConfiguration(KEYPAIR_MANAGER_CONFIGURATION);
        final Dictionary<String, Object> stored = configuration.getProperties();
        // A pid that has no configuration yet gets the password as its first property.
        final Dictionary<String, Object> configProps = null == stored ? new Hashtable<>() : stored;
        // Updating only on change avoids a configuration update, and its notification to
        // listeners, when the stored value already matches.
        if (!keyStorePass.equals(configProps.get(KEY_STORE_PASS_CONFIG_KEY))) {
            configProps.put(KEY_STORE_PASS_CONFIG_KEY, keyStorePass);
            configuration.update(configProps);
        }
    }

    /**
     * Whitespace-only counts as empty, matching the trimming of the password in
     * KeyStoreManagerImpl.
     */
    private static boolean isEmpty(final String value) {
        return null == value || value.trim().isEmpty();
    }

}
