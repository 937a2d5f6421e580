/*
 * Stand-in for the vendor's crypto library (org.talend.crypto.common.crypt), which is not served:
 * only the members the engine calls, with a scheme of its own on the JDK's crypto.
 */
package org.talend.crypto.common.crypt;

import org.talend.crypto.common.exception.WrongArgumentException;

/**
 * The crypt versions; wrapped data starts with the name of the version that made it and a colon.
 */
public enum CryptVersions {

    V1(new Crypt("V1"));

    private final Crypt crypt;

    CryptVersions(Crypt crypt) {
        this.crypt = crypt;
    }

    public Crypt getCrypt() {
        return crypt;
    }

    public static CryptVersions getCurrent() {
        return V1;
    }

    public static CryptVersions getFromWrappedData(String data) throws WrongArgumentException {
        int colon = null == data ? -1 : data.indexOf(':');
        try {
            return valueOf(data.substring(0, colon));
        } catch (RuntimeException e) {
            throw new WrongArgumentException("no crypt version in the wrapped data", e);
        }
    }
}
