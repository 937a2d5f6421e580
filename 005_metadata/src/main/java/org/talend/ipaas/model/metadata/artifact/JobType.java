package org.talend.ipaas.model.metadata.artifact;

/**
 * Kind of ESB job an artifact holds; standard jobs carry no job type.
 */
public enum JobType {
    /**
     * Written by constant name by default, so renaming a constant changes the serialized value.
     */
    ROUTE,
    DATA_SERVICE
}
