package org.talend.ipaas.rt.dispatcher;

import java.util.Collection;

import org.talend.ipaas.rt.common.event.DeployEvent;
import org.talend.ipaas.rt.common.exception.TipaasRtException;
import org.talend.ipaas.rt.common.model.ContainerStatisticsInfo;
import org.talend.ipaas.rt.common.model.EsbClusterTaskHandlingInfo;
import org.talend.ipaas.rt.common.model.FlowActivityInfo;
import org.talend.ipaas.rt.common.model.StepDataInfo;

/**
 * Operations with Dispatcher Engine component
 */
public interface DispatcherEngine {
    /**
     * Redeploys flow
     * @param event deploy event to be redeployed
     * @throws TipaasRtException
     */
    void redeployFlow(DeployEvent event) throws TipaasRtException;

    /**
     * Updates container statistics (see {@link ContainerStatisticsInfo})
     * @param accountId account ID
     * @param containerId container ID
     * @param stat container statistics
     * @throws TipaasRtException
     */
    void updateContainerStatistics(String accountId, String containerId, ContainerStatisticsInfo stat) throws TipaasRtException;

    /**
     * Stores flow activity
     * @param accountId account ID
     * @param flowActivityInfo flow activity info
     * @throws TipaasRtException
     */
    void storeFlowActivity(String accountId, FlowActivityInfo flowActivityInfo) throws TipaasRtException;

    /**
     * Stores cluster task deploy continuation
     * @param accountId account ID
     * @param flowActivityInfo flow activity info
     * @param clusterTaskHandlingInfo cluster task handling info
     * @throws TipaasRtException
     */
    void storeEsbTaskDeployContinuation(String accountId,
                                        FlowActivityInfo flowActivityInfo,
                                        EsbClusterTaskHandlingInfo clusterTaskHandlingInfo) throws TipaasRtException;

    /**
     * Stores generic step data (see {@link StepDataInfo})
     * @param accountId account ID
     * @param checkCode check code
     * @param metadata step data metadata
     * @throws TipaasRtException
     */
    void storeStepData(String accountId, String checkCode, StepDataInfo metadata) throws TipaasRtException;

    /**
     * Uploads public key
     * @param accountId account ID
     * @param ownerId owner ID
     * @param publicKey the key itself
     * @throws TipaasRtException
     */
    void uploadPublicKey(String accountId, String ownerId, String publicKey) throws TipaasRtException;

    /**
     * Requests connection parameters
     * @param accountId account ID
     * @param flowId flow ID
     * @param flowVersion flow version
     * @param requestId request ID
     * @param containerId container ID to request parameters for
     * @param cryptVersion crypt version
     * @param connectionIds connections
     * @param customResourceIds custom resources
     * @throws TipaasRtException
     */
    void requestConnectionParameters(String accountId, String flowId, String flowVersion, String requestId,
                                           String containerId, String cryptVersion,
                                           Collection<String> connectionIds, Collection<String> customResourceIds) throws TipaasRtException;

    /**
     * Container heartbeat
     * @param accountId account ID
     * @param containerId container ID
     * @throws TipaasRtException
     */
    void containerHeartbeat(String accountId, String containerId) throws TipaasRtException;
}
