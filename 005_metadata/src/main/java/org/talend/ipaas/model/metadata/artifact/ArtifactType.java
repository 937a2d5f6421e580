package org.talend.ipaas.model.metadata.artifact;

/**
 * How an ESB artifact runs: as a microservice process or as a bundle in the OSGi runtime container.
 */
public enum ArtifactType {
    /**
     * Jackson and Gson write an enum by its constant name by default, so renaming a constant
     * changes the serialized value.
     */
    MICROSERVICE,
    OSGI
}
