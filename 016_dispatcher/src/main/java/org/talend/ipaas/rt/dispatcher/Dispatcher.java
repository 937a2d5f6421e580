package org.talend.ipaas.rt.dispatcher;

import java.util.Collection;

import org.talend.ipaas.rt.common.event.ConnectionParametersEvent;
import org.talend.ipaas.rt.common.event.ContainerShutdownEvent;
import org.talend.ipaas.rt.common.event.DeployEvent;
import org.talend.ipaas.rt.common.event.EnsureContainerAvailableEvent;
import org.talend.ipaas.rt.common.event.MultiDeployEvent;
import org.talend.ipaas.rt.common.event.UndeployEvent;
import org.talend.ipaas.rt.common.exception.TipaasRtException;
import org.talend.ipaas.rt.common.model.ContainerStatisticsInfo;
import org.talend.ipaas.rt.common.model.FlowActivityInfo;
import org.talend.ipaas.rt.common.model.StepDataInfo;

/**
 * Entry point for routing runtime work to containers: deploying, redeploying and undeploying
 * flows, relaying statistics, activity and step data, connection parameters and public keys, and
 * managing container lifecycle. Every operation reports failure by throwing TipaasRtException
 * rather than returning a status, so callers must handle the exception to learn that a message was
 * not delivered. Only deployFlow is documented as synchronous, returning once the message reaches
 * a container; the other methods make no such promise here, so implementations may return before
 * the container has acted. Connection parameters travel in two steps: requestConnectionParameters
 * records which container asked, and forwardConnectionParameters later routes the answer back to
 * that requester, so both must agree on how the requester is identified. containerHeartbeat is the
 * signal that a container is up, which is what container selection and ensureContainerAvailable
 * can rely on.
 */
public interface Dispatcher {

    /**
     * Deploy a single flow to a container selected by the dispatcher. This is a synchronous call and will only return once the message is sent to a
     * container (or an exception is raised).
     *
     * @param event
     * @throws TipaasRtException
     */
    void deployFlow(DeployEvent event) throws TipaasRtException;

    /**
     * Deploy multiple flows grouped per container.
     *
     * @param event
     * @throws TipaasRtException
     */
    void deployFlows(MultiDeployEvent event) throws TipaasRtException;

    /**
     * Redeploy a flow on multiple containers.
     *
     * @param event
     * @throws TipaasRtException
     */
    void redeployFlow(DeployEvent event) throws TipaasRtException;

    /**
     * Undeploy a flow on multiple containers.
     *
     * @param event
     * @throws TipaasRtException
     */
    void undeployFlow(UndeployEvent event) throws TipaasRtException;

    /**
     * Update the container statistics for the specified container to collect.
     *
     * @param tenantId
     * @param containerId
     * @param statisticsInfo
     * @throws TipaasRtException
     */
    void updateContainerStatistics(String tenantId, String containerId, ContainerStatisticsInfo statisticsInfo) throws TipaasRtException;

    /**
     * Tell the container to store the specified flow activity info.
     *
     * @param accountId
     * @param flowActivityInfo
     * @throws TipaasRtException
     */
    void storeFlowActivity(String accountId, FlowActivityInfo flowActivityInfo) throws TipaasRtException;

    /**
     * Tell the container to store the specified step activity info.
     *
     * @param accountId
     * @param checkCode
     * @param metadata
     * @throws TipaasRtException
     */
    void storeStepData(String accountId, String checkCode, StepDataInfo metadata) throws TipaasRtException;

    /**
     * Cancel the specified flow schedule.
     *
     * @param accountId
     * @param scheduleKey
     * @throws TipaasRtException
     */
    void cancelFlowSchedule(String accountId, String scheduleKey) throws TipaasRtException;

    /**
     * Send the platform public key to the specified container.
     *
     * @param accountId
     * @param ownerId
     * @param publicKey
     * @throws TipaasRtException
     */
    void uploadPublicKey(String accountId, String ownerId, String publicKey) throws TipaasRtException;

    /**
     * Receive connection parameters from a container, then forward them to the container that requested them.
     *
     * @param event
     * @throws TipaasRtException
     */
    void forwardConnectionParameters(ConnectionParametersEvent event) throws TipaasRtException;

    /**
     * The specified container requests the connection parameters related to a given step in a flow.
     *
     * @param accountId
     * @param flowId
     * @param flowVersion
     * @param requestId
     * @param containerId
     * @param connectionIds
     * @param customResourceIds
     * @throws TipaasRtException
     */
    void requestConnectionParameters(String accountId, String flowId, String flowVersion, String requestId, String containerId,
                                     Collection<String> connectionIds, Collection<String> customResourceIds) throws TipaasRtException;

    /**
     * Send a shutdown notice to a container via the broker.
     *
     * @param event
     * @throws TipaasRtException
     */
    void shutdownContainer(ContainerShutdownEvent event) throws TipaasRtException;

    /**
     * Ensure that at least the specified number of containers is available on a specific node.
     *
     * @param event
     * @throws TipaasRtException
     */
    void ensureContainerAvailable(EnsureContainerAvailableEvent event) throws TipaasRtException;

    /**
     * Tell the dispatcher that the container is up.
     *
     * @param tenantId
     * @param containerId
     * @throws TipaasRtException
     */
    void containerHeartbeat(String tenantId, String containerId) throws TipaasRtException;
}
