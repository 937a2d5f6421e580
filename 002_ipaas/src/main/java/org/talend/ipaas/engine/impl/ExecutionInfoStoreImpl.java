/*
 * Keeps an in-memory registry of flow executions keyed by flow id, flow version and execution id,
 * plus an index from flow id and version to the execution ids it holds. addExecutionInfo and
 * removeExecutionInfo update both structures together, so the per-flow check in
 * hasAnyExecutionInfo(String, String) stays in step with the main map. init must be called before
 * getEngineRunId returns anything other than null, and each call replaces the id with a fresh
 * random UUID.
 */
package org.talend.ipaas.engine.impl;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SetMultimap;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.engine.EngineInstanceInfo;
import org.talend.ipaas.engine.ExecutionIdentity;
import org.talend.ipaas.engine.ExecutionInfoStore;
import org.talend.ipaas.engine.FlowDeployInfo;
import org.talend.ipaas.engine.FlowIdentity;

public class ExecutionInfoStoreImpl implements ExecutionInfoStore, EngineInstanceInfo {

    private static final Logger LOG = LoggerFactory.getLogger(ExecutionInfoStoreImpl.class);

    /**
     * As a ConcurrentHashMap it rejects a null identity or info, and getAllExecutionsInfo hands
     * out its live values view.
     */
    final Map<ExecutionIdentity, FlowDeployInfo> flowExecutionDeploymentInfo = new ConcurrentHashMap<>();
    /**
     * As a set multimap, adding the same execution id twice for one flow version keeps a single
     * entry.
     */
    final SetMultimap<FlowIdentity, String> flowExecutions = Multimaps.synchronizedSetMultimap(HashMultimap.create());

    private String engineRunId;

    public void init () {
        //Generate engineRunId, new id on every engine restart.
        engineRunId = UUID.randomUUID().toString();
        LOG.info("execution info store: engine execution id - {}", engineRunId);
    }

    @Override
    public String getEngineRunId() {
        return engineRunId;
    }

    @Override
    public Collection<FlowDeployInfo> getAllExecutionsInfo() {
        return flowExecutionDeploymentInfo.values();
    }

    @Override
    public FlowDeployInfo getExecutionInfo (String flowId, String flowVersion, String executionId) {
        return flowExecutionDeploymentInfo.get(new ExecutionIdentity(flowId, flowVersion, executionId));
    }

    @Override
    public FlowDeployInfo addExecutionInfo (FlowDeployInfo deployInfo) {
        ExecutionIdentity executionIdentity = deployInfo.getExecutionIdentity();
        flowExecutions.put(executionIdentity.toFlowIdentity(), executionIdentity.getExecutionId());
        // Returns the info previously stored under the same identity, or null; e.g. adding (f1,
        // v1, e1) twice keeps one id in the index and returns the first info on the second call.
        return flowExecutionDeploymentInfo.put(executionIdentity, deployInfo);
    }

    @Override
    public FlowDeployInfo updateExecutionInfo (FlowDeployInfo deployInfo) {
        return deployInfo;
    }

    @Override
    public FlowDeployInfo removeExecutionInfo (String flowId, String flowVersion, String executionId) {
        // Removing through the get view drops the id from the multimap, and removing the last id
        // drops the key, so the per-flow check becomes false.
        flowExecutions.get(new FlowIdentity(flowId, flowVersion)).remove(executionId);
        return flowExecutionDeploymentInfo.remove(new ExecutionIdentity(flowId, flowVersion, executionId));
    }

    @Override
    public boolean hasAnyExecutionInfo () {
        return !flowExecutionDeploymentInfo.isEmpty();
    }

    @Override
    public boolean hasAnyExecutionInfo(String flowId, String flowVersion) {
        return flowExecutions.containsKey(new FlowIdentity(flowId, flowVersion));
    }

}
