/*
 * Receives events from a message source callback and rejects any whose account id differs from the
 * configured one. It hands deploy, undeploy, connection parameter and state query events to the
 * flow deployer. A container shutdown request halts Karaf through its system service.
 */
package org.talend.ipaas.rt.deployment.agent.impl;

import org.apache.karaf.system.SystemService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.rt.amqsource.EventCallback;
import org.talend.ipaas.rt.common.event.ConnectionParametersEvent;
import org.talend.ipaas.rt.common.event.ContainerShutdownEvent;
import org.talend.ipaas.rt.common.event.DeployEvent;
import org.talend.ipaas.rt.common.event.Event;
import org.talend.ipaas.rt.common.event.StateQueryEvent;
import org.talend.ipaas.rt.common.event.UndeployEvent;
import org.talend.ipaas.rt.common.exception.TipaasRtException;
import org.talend.ipaas.rt.deployment.agent.FlowDeployer;

public class InputProcessor implements EventCallback {

    private static final Logger LOG = LoggerFactory.getLogger(InputProcessor.class);

    private SystemService systemService;

    private FlowDeployer flowDeployer;

    private String accountId;

    public void setSystemService(SystemService systemService) {
        this.systemService = systemService;
    }

    public void setFlowDeployer(FlowDeployer flowDeployer) {
        this.flowDeployer = flowDeployer;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    @Override
    public void processEvent(Event event) throws TipaasRtException {
        validateEvent(event);

        if (event instanceof DeployEvent) {
            flowDeployer.processEvent((DeployEvent) event);
        } else
            if (event instanceof UndeployEvent) {
                flowDeployer.processEvent((UndeployEvent) event);
            } else
                if (event instanceof ConnectionParametersEvent) {
                    flowDeployer.processEvent((ConnectionParametersEvent) event);
                } else
                    if (event instanceof ContainerShutdownEvent) {
                        LOG.info("Received a request to shutdown the container.");
                        // A halt failure is only logged, so the shutdown event completes without
                        // an exception.
                        try {
                            systemService.halt();
                        } catch (Exception e) {
                            LOG.error("Unable to shutdown the container.", e);
                        }
                    } else
                        if (event instanceof StateQueryEvent) {
                            flowDeployer.processEvent((StateQueryEvent) event);
                        } else {
                            // Any other event type is refused, with its class name as the message.
                            throw new UnsupportedOperationException(event.getClass().getName());
                        }

    }

    protected void validateEvent(Event event) {
        // accountId must be set before events arrive; an event whose account id is null never
        // equals it and is rejected.
        if (!accountId.equals(event.getAccountId())) {
            throw new IllegalArgumentException(
                    "Received event which was meant for a different account - " + event.getAccountId());
        }
    }
}
