/*
 * Event that carries an owner id and a public key, both as strings.
 */
package org.talend.ipaas.rt.common.event;

public interface RegisterPublicKeyEvent extends Event {

    String getOwnerId();

    void setOwnerId(String ownerId);

    String getPublicKey();

    void setPublicKey(String publicKey);
}
