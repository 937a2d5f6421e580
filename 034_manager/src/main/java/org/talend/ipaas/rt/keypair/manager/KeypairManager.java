/*
 * Exposes a crypt version and public key and decrypts data.
 */
package org.talend.ipaas.rt.keypair.manager;

public interface KeypairManager {

    String getCryptVersion();

    String getSerializedPublicKey();

    String decryptAtContainer(String data);

}
