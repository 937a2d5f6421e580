package org.talend.ipaas.model.metadata;

/**
 * Common parent of the top-level metadata documents (Action, Artifact, FlowExecution, Step). It adds
 * no properties of its own; each subclass keeps unmapped JSON keys in its own additionalProperties.
 */
public abstract class BaseModel {
}
