/*
 * Forwards a deployment's start and stop events to an optional lifecycle listener and returns the
 * metadata that was sent, or null when nothing was sent. Both methods do nothing when no listener
 * is set.
 */
package org.talend.ipaas.rt.dsrunner.impl.microservice;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.rt.dsrunner.bean.microservice.DeploymentInfo;
import org.talend.ipaas.rt.dsrunner.common.DeploymentMetadata;
import org.talend.ipaas.rt.dsrunner.common.MicroserviceLifecycleListener;
import org.talend.ipaas.rt.dsrunner.common.utils.LogUtils;

public class MetricsHandler {

    private static final Logger LOG = LoggerFactory.getLogger(MetricsHandler.class);

    private MicroserviceLifecycleListener msListener;

    public DeploymentMetadata serviceStarted(DeploymentInfo state) {

        // A start event is sent only when the deployment has a non-blank metric path. A blank path
        // yields null even with a listener present.
        if (null != msListener && StringUtils.isNotBlank(state.getDeploymentMetadata().getMetricPath())) {
            DeploymentMetadata dm = state.getDeploymentMetadata();
            msListener.serviceStarted(dm);
            // The guard skips building the LogUtils message when debug logging is off.
            if(LOG.isDebugEnabled()) {
                LOG.debug(LogUtils.msg(dm, "[ESB] Sent metrics event"));
            }
            return dm;
        }

        return null;
    }

    public DeploymentMetadata serviceStopped(DeploymentInfo state) {

        // Unlike serviceStarted, stop events are sent regardless of the metric path, so a listener
        // may see a stop without a matching start.
        if (null != msListener) {
            DeploymentMetadata dm = state.getDeploymentMetadata();
            msListener.serviceStopped(dm);
            LOG.debug("Sent metrics event stop {}", dm);
            return dm;
        }

        return null;
    }

    public void setMsListener(MicroserviceLifecycleListener msListener) {
        this.msListener = msListener;
    }
}
