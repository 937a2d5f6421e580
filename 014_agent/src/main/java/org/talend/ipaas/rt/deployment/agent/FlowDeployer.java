/*
 * Contract for the component that handles deploy, undeploy, connection-parameter and state-query
 * events, with one processEvent overload per event type. It can also be told to stop taking deploy
 * events.
 */
package org.talend.ipaas.rt.deployment.agent;

import org.talend.ipaas.rt.common.event.ConnectionParametersEvent;
import org.talend.ipaas.rt.common.event.DeployEvent;
import org.talend.ipaas.rt.common.event.StateQueryEvent;
import org.talend.ipaas.rt.common.event.UndeployEvent;

public interface FlowDeployer {

    void processEvent(DeployEvent deployEvent);

    void processEvent(UndeployEvent undeployEvent);

    void processEvent(ConnectionParametersEvent event);

    void processEvent(StateQueryEvent stateQueryEvent);

    /**
     * The graceful shutdown command calls this first, before it waits for running executions and
     * halts the engine.
     */
    void stopDeployEventsProcessing();
}
