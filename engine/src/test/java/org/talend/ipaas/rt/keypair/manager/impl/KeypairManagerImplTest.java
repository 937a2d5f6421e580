/*
 * Checks that the key pair manager keeps one RSA key pair across a restart, whether it stores the
 * pair in a PKCS12 or JCEKS keystore or in a plain file store, and that a store written one way is
 * not read the other way. start builds a manager on a mocked ConfigurationAdmin whose
 * configurations all read and write the pids map. What one manager stores through
 * Configuration.update is therefore what the next manager on the same folder is given, as after a
 * restart. Each test first asks for the public key, then polls the store on disk with
 * waitUntilStored, and only then destroys or restarts the manager.
 */
package org.talend.ipaas.rt.keypair.manager.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.talend.crypto.common.crypt.CryptVersions;

public class KeypairManagerImplTest {

    /**
     * JUnit gives every test invocation, including each CSV row, a fresh folder and a fresh
     * instance with an empty pids map, so rows never see each other's keys.
     */
    @TempDir
    Path dir;

    /** The pids as ConfigurationAdmin keeps them; a pid starts with no properties. */
    private final Map<String, Dictionary<String, Object>> pids = new HashMap<>();

    private KeypairManagerImpl start(boolean useKeyStore, String type) throws Exception {
        ConfigurationAdmin admin = mock(ConfigurationAdmin.class);
        // A new Configuration mock is made on every lookup, but its state lives only in pids under
        // the looked-up pid, so two lookups of one pid behave as one configuration.
        when(admin.getConfiguration(anyString())).thenAnswer(call -> {
            String pid = call.getArgument(0);
            Configuration configuration = mock(Configuration.class);
            when(configuration.getProperties()).thenAnswer(c -> pids.get(pid));
            // An update replaces the whole dictionary of the pid rather than merging into it.
            doAnswer(c -> pids.put(pid, c.getArgument(0))).when(configuration).update(any(Dictionary.class));
            return configuration;
        });
        Dictionary<String, Object> stored = pids.get("org.talend.ipaas.rt.keypair.manager");
        KeypairManagerImpl manager = new KeypairManagerImpl();
        manager.setConfigurationAdmin(admin);
        manager.setStoreKeypair(true);
        manager.setKeypairDir(dir.toString());
        manager.setUseKeyStore(useKeyStore);
        manager.setKeyStoreType(type);
        // On a first start the pid has no properties yet and the manager gets an empty password;
        // on a restart it gets whatever the previous manager stored under
        // keypair.keystore.password.
        manager.setKeyStorePassword(null == stored ? "" : (String) stored.get("keypair.keystore.password"));
        manager.init();
        return manager;
    }

    /** The pair is stored on the generating thread after the callers are released. */
    private void waitUntilStored(boolean useKeyStore, String type) throws InterruptedException {
        // 200 tries with 50 ms pauses allow about 10 s; if the store never becomes readable the
        // loop just ends and the test's own assertions report the failure.
        for (int i = 0; i < 200; i++) {
            try {
                Dictionary<String, Object> stored = pids.get("org.talend.ipaas.rt.keypair.manager");
                // Opens the store as a manager would, with the same store type, folder, keystore
                // type and stored password; any exception (no file yet, wrong password, partial
                // write) counts as not stored yet.
                KeypairStoreFactory.initializeStore(KeyFactory.getInstance("RSA"),
                        useKeyStore ? KeypairStoreType.KEYSTORE : KeypairStoreType.FILESTORE, dir, type,
                        null == stored ? "" : (String) stored.get("keypair.keystore.password")).getKeys();
                return;
            } catch (Exception e) {
                Thread.sleep(50);
            }
        }
    }

    @ParameterizedTest
    @CsvSource({"true,PKCS12,engine-keystore.p12", "true,JCEKS,engine-keystore.jceks", "false,,private.key"})
    public void keyPairIsKeptAcrossRestartsWithItsGeneratedPassword(boolean useKeyStore, String type, String file)
            throws Exception {
        KeypairManagerImpl first = start(useKeyStore, type);
        String publicKey = first.getSerializedPublicKey();
        waitUntilStored(useKeyStore, type);
        // Destroyed only after the store is readable on disk, so the restart below must load the
        // pair instead of finding nothing.
        first.destroy();
        assertTrue(Files.exists(dir.resolve(file)));

        KeypairManagerImpl restarted = start(useKeyStore, type);
        assertEquals(publicKey, restarted.getSerializedPublicKey());
        // Encrypting with the first run's public key and decrypting at the restarted manager shows
        // the private key came back as well, not only the public one.
        String data = CryptVersions.getCurrent().getCrypt().encryptForContainer(publicKey, "{\"karaf\":{}}");
        assertEquals("{\"karaf\":{}}", restarted.decryptAtContainer(data));
        if (useKeyStore) {
            // Only the keystore rows check this: the password the manager put in the pid is
            // expected to be 30 characters long.
            assertEquals(30, ((String) pids.get("org.talend.ipaas.rt.keypair.manager").get("keypair.keystore.password")).length());
        }
    }

    @Test
    public void keyPairStoredOneWayIsNotReadTheOtherWay() throws Exception {
        start(false, null).getSerializedPublicKey();
        waitUntilStored(false, null);
        // A keystore-mode manager started on a folder holding a file-store pair is expected to
        // fail in init.
        assertThrows(IllegalStateException.class, () -> start(true, "PKCS12"));
        // A malformed container payload must fail with IllegalArgumentException whose cause's
        // message mentions decrypt.
        assertTrue(assertThrows(IllegalArgumentException.class,
                () -> start(false, null).decryptAtContainer("V1:bad")).getCause().getMessage().contains("decrypt"));
    }
}
