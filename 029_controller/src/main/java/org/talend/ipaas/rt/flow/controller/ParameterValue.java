/*
 * Immutable holder for a parameter that keeps a plain-text value, an encrypted flag and an
 * encrypted form side by side. Equality and hashing use all three fields.
 */
package org.talend.ipaas.rt.flow.controller;

import java.util.Objects;

public class ParameterValue {

    private final String plainTextValue;

    private final boolean encrypted;

    private final String encryptedValue;

    /**
     * This one-argument form marks the value as not encrypted and leaves the encrypted form null.
     */
    public ParameterValue(String value) {
        this(value, false, null);
    }

    /**
     * Nothing ties the flag to the two values, so any mix, nulls included, is stored as given.
     */
    public ParameterValue(String plainTextValue, boolean encrypted, String encryptedValue) {
        super();
        this.plainTextValue = plainTextValue;
        this.encrypted = encrypted;
        this.encryptedValue = encryptedValue;
    }

    public String getPlainTextValue() {
        return plainTextValue;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public String getEncryptedValue() {
        return encryptedValue;
    }

    @Override
    public int hashCode() {
        return Objects.hash(encrypted, encryptedValue, plainTextValue);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The exact class must match, so an instance of a subclass never equals a plain
        // ParameterValue.
        if (getClass() != obj.getClass())
            return false;
        ParameterValue other = (ParameterValue) obj;
        return encrypted == other.encrypted
                && Objects.equals(encryptedValue, other.encryptedValue)
                && Objects.equals(plainTextValue, other.plainTextValue);
    }

}
