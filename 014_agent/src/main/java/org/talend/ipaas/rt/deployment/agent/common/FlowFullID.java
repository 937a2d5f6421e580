/*
 * Immutable key pairing a flow ID with its version, built directly or copied from a
 * FlowDeployInfo; equality and hashing both use the two fields, so equal keys hash alike.
 */
package org.talend.ipaas.rt.deployment.agent.common;

import java.util.Objects;

/**
 * Simple wrapper for a deployed flow ID and version.
 *
 */
public class FlowFullID {

    private final String flowId;
    private final String flowVersion;

    public FlowFullID(String flowId, String flowVersion) {
        this.flowId = flowId;
        this.flowVersion = flowVersion;
    }
    
    public String getFlowId() {
        return flowId;
    }
	
	public static FlowFullID fromFlowDeployInfo(FlowDeployInfo flowDeployInfo) {
	    return new FlowFullID(flowDeployInfo.getFlowId(), flowDeployInfo.getFlowVersion());
	}

    /**
     * @return The version of this flow.
     */
    public String getFlowVersion() {
        return flowVersion;
    }
    
    @Override
    public String toString() {
        // Renders as id/version: flow "a" at version "1" gives "a/1", and a null field prints as
        // "null".
        return flowId + '/' + flowVersion;
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(flowId, flowVersion);
    }
    
    @Override
    public boolean equals(Object obj) {
        // Both fields go through Objects.equals, so a null field matches only null, and a subclass
        // instance passes the instanceof check.
        return this == obj || (obj instanceof FlowFullID && Objects.equals(flowId, ((FlowFullID) obj).getFlowId()) && Objects.equals(flowVersion, ((FlowFullID) obj).getFlowVersion()));
    }
}
