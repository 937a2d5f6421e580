/*
 * Holds two strings, the owner id and the public key, each stored by its setter and returned
 * unchanged by its getter; neither is checked, so either reads null until it is set.
 */
package org.talend.ipaas.rt.common.event.impl;

import org.talend.ipaas.rt.common.event.RegisterPublicKeyEvent;

/**
 * Registers the public key of an owner (an engine) with the cloud.
 */
class DefaultRegisterPublicKeyEvent extends AbstractEvent implements RegisterPublicKeyEvent {

    private String ownerId;

    private String publicKey;

    @Override
    public String getOwnerId() {
        return ownerId;
    }

    @Override
    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    @Override
    public String getPublicKey() {
        return publicKey;
    }

    @Override
    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }
}
