/*
 * Describes a cluster deployment: a list of flow-execution and remote-engine pairs, a deploy
 * strategy and a rolling timeout. Setters return this so calls can be chained, and addDeployTarget
 * builds the list one pair at a time.
 */
package org.talend.ipaas.rt.common.model;

import java.util.ArrayList;
import java.util.List;

import org.talend.ipaas.model.metadata.execution.DeployStrategyType;

public class EsbClusterTaskInfo {

    private List<DeployTarget> deployTargets;
    private DeployStrategyType deploymentStrategy;
    private Integer clusterRollingTimeout;

    /**
     * Creates the list on first use, so a new object needs no setDeployTargets call first; a
     * repeated pair is appended again, not merged.
     */
    public void addDeployTarget(String flowExecutionId, String remoteEngineId) {
        if (deployTargets == null) {
            this.deployTargets = new ArrayList<>();
        }
        this.deployTargets.add(new DeployTarget(flowExecutionId, remoteEngineId));
    }

    /**
     * Keeps the given list object itself, so a later addDeployTarget appends to it; passing null
     * makes the next add start a fresh list.
     */
    public EsbClusterTaskInfo setDeployTargets(List<DeployTarget> deployTargets) {
        this.deployTargets = deployTargets;
        return this;
    }

    public EsbClusterTaskInfo setDeploymentStrategy(DeployStrategyType deploymentStrategy) {
        this.deploymentStrategy = deploymentStrategy;
        return this;
    }

    public EsbClusterTaskInfo setClusterRollingTimeout(Integer clusterRollingTimeout) {
        this.clusterRollingTimeout = clusterRollingTimeout;
        return this;
    }

    public List<DeployTarget> getDeployTargets() {
        return this.deployTargets;
    }

    public DeployStrategyType getDeploymentStrategy() {
        return this.deploymentStrategy;
    }

    public Integer getClusterRollingTimeout() {
        return this.clusterRollingTimeout;
    }

    /**
     * One deploy target pairing a flow execution id with a remote engine id; the no-argument
     * constructor plus setters let it be built field by field.
     */
    public static class DeployTarget {
        private String flowExecutionId;
        private String remoteEngineId;

        public DeployTarget() {
        }

        public DeployTarget(String flowExecutionId, String remoteEngineId) {
            this.flowExecutionId = flowExecutionId;
            this.remoteEngineId = remoteEngineId;
        }

        public String getFlowExecutionId() {
            return flowExecutionId;
        }

        public void setFlowExecutionId(String flowExecutionId) {
            this.flowExecutionId = flowExecutionId;
        }

        public String getRemoteEngineId() {
            return remoteEngineId;
        }

        public void setRemoteEngineId(String remoteEngineId) {
            this.remoteEngineId = remoteEngineId;
        }
    }
}
