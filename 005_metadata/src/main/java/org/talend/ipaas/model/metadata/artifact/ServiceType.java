package org.talend.ipaas.model.metadata.artifact;

/**
 * Protocol of a data service.
 */
public enum ServiceType {
    /**
     * Written by constant name by default, so renaming a constant changes the serialized value.
     */
    REST,
    SOAP
}
