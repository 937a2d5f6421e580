package org.talend.ipaas.model.metadata.execution;

/**
 * How an ESB task is deployed on the engines of a cluster: on one engine, engine after engine, or on
 * all at once.
 */
public enum DeployStrategyType {
    /**
     * Written by constant name by default, so renaming a constant changes the serialized value.
     */
    SINGLE,
    ROLLING,
    PARALLEL
}
