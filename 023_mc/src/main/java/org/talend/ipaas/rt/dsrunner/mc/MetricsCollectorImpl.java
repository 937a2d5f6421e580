/*
 * Polls metrics for every registered deployment on a fixed schedule and writes each result to the
 * log. Deployments join and leave one shared list through the lifecycle callbacks. Once the two
 * clients and the interval are set, init starts a Timer that calls collectMetrics. That method
 * picks the runtime client or the microservice client from each deployment's artifact, job and
 * service types. destroy stops the schedule.
 */
package org.talend.ipaas.rt.dsrunner.mc;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.talend.ipaas.model.metadata.artifact.ArtifactType;
import org.talend.ipaas.model.metadata.artifact.JobType;
import org.talend.ipaas.model.metadata.artifact.ServiceType;
import org.talend.ipaas.rt.dsrunner.common.DeploymentMetadata;
import org.talend.ipaas.rt.dsrunner.common.MetricsCollector;
import org.talend.ipaas.rt.dsrunner.common.MicroserviceClient;
import org.talend.ipaas.rt.dsrunner.common.MicroserviceLifecycleListener;
import org.talend.ipaas.rt.dsrunner.common.TalendRuntimeClient;
import org.talend.ipaas.rt.dsrunner.common.TalendRuntimeLifecycleListener;
import org.talend.ipaas.rt.dsrunner.common.metric.DataServiceMetrics;
import org.talend.ipaas.rt.dsrunner.common.metric.RouteMetrics;

public class MetricsCollectorImpl implements MetricsCollector, TalendRuntimeLifecycleListener, MicroserviceLifecycleListener {

    private static final Logger LOG = LoggerFactory.getLogger(MetricsCollectorImpl.class);

    private static final String LOG_ENTRY_PREFIX_DS = "DS RUNNER METRIC - DS:";

    private static final String LOG_ENTRY_PREFIX_ROUTE = "DS RUNNER METRIC - ROUTE:";

    /**
     * Seconds between collections; 0 turns collection off, and init clamps any other value into
     * the range 10 to 900.
     */
    private int collectInterval = 10; // default 10 second, 0 no collection

    private TalendRuntimeClient talendRuntimeClient;

    private MicroserviceClient microserviceClient;

    private Timer scheduler;

    /**
     * Written by the listener callbacks and read by the timer thread. A deployment added twice is
     * polled twice, and each removal drops one matching entry, found by equals.
     */
    private List<DeploymentMetadata> dmList = new ArrayList<>();

    /**
     * Puts MDC keys on every log entry of one pass. Each deployment has its own try block, so a
     * failed fetch logs an error and the loop goes on to the next deployment.
     */
    public void collectMetrics() {
        try {
            MDC.put("eventCategory", "metrics");
            MDC.put("ticLogLevel", "33");

            for (DeploymentMetadata dm : dmList) {
                MDC.put("flowExecutionId", dm.getTaskExecutionId());
                MDC.put("taskExecutionId", dm.getTaskExecutionId());

                try {
                    // Type combinations with no branch, such as a microservice with SOAP or an
                    // unset job type, are skipped without any log entry.
                    if (dm.getArtifactType() == ArtifactType.OSGI) {
                        if (dm.getJobType() == JobType.DATA_SERVICE) {
                            if (dm.getServiceType() == ServiceType.SOAP) {
                                DataServiceMetrics dsMetricsSOAP = talendRuntimeClient.getCXFMetrics(dm.getMetricPath());
                                LOG.info("{} [ServiceName:{}] {}", LOG_ENTRY_PREFIX_DS, dm.getMetricPath(),
                                        dsMetricsSOAP);
                            } else if (dm.getServiceType() == ServiceType.REST) {
                                DataServiceMetrics dsMetricsREST = talendRuntimeClient.getCXFMetrics(dm.getMetricPath());
                                LOG.info("{} [ServiceName:{}] {}", LOG_ENTRY_PREFIX_DS, dm.getMetricPath(),
                                        dsMetricsREST);
                            }
                        } else if (dm.getJobType() == JobType.ROUTE) {
                            RouteMetrics routeMetrics = talendRuntimeClient.getCamelMetrics(dm.getMetricPath());
                            LOG.info("{} [RouteName:{}] {}", LOG_ENTRY_PREFIX_ROUTE, dm.getMetricPath(), routeMetrics);
                        }
                    } else if (dm.getArtifactType() == ArtifactType.MICROSERVICE) {
                        if (dm.getJobType() == JobType.DATA_SERVICE) {
                            if (dm.getServiceType() == ServiceType.REST) {
                                DataServiceMetrics dsMetricsREST = microserviceClient.getCXFMetrics(dm.getMetricPath(),
                                        dm.getHttpPort());
                                LOG.info("{} [ServiceName:{}] {}", LOG_ENTRY_PREFIX_DS, dm.getMetricPath(),
                                        dsMetricsREST);
                            }
                        } else if (dm.getJobType() == JobType.ROUTE) {
                            // The Camel metrics of a microservice are fetched by HTTP port alone;
                            // the metric path only labels the log line.
                            RouteMetrics routeMetrics = microserviceClient.getCamelMetrics(dm.getHttpPort());
                            LOG.info("{} [RouteName:{}] {}", LOG_ENTRY_PREFIX_ROUTE, dm.getMetricPath(), routeMetrics);
                        }
                    }
                } catch (Exception ex) {
                    LOG.error("Exception when collecting Metrics from " + dm.getMetricPath(), ex);
                }
            }
        } finally {
            // MDC is thread-local, so clearing it keeps these keys off later log entries made on
            // the same thread.
            MDC.clear();
        }
    }

    public void setcollectInterval(int collectInterval) {
        this.collectInterval = collectInterval;
    }

    public void setTalendRuntimeClient(TalendRuntimeClient talendRuntimeClient) {
        this.talendRuntimeClient = talendRuntimeClient;
    }

    public void setMicroserviceClient(MicroserviceClient microserviceClient) {
        this.microserviceClient = microserviceClient;
    }

    /**
     * Zero returns before any timer is created. Other values are clamped: 5 or -3 become 10, and
     * 1200 becomes 900. With 60, the first run starts at once (delay 0), then repeats every 60000
     * ms.
     */
    public void init() {
        if (collectInterval == 0) {
            LOG.info("No metric collection as the collection interval is 0");
            return;
        }

        // Just in case people sets the parameter to less than 10, we can handle this
        if (collectInterval < 10) {
            LOG.warn("The collection interval is less than 10 sec, set it to 10 sec");
            collectInterval = 10;
        }
        if (collectInterval > 900) {
            LOG.warn("The collection interval is higher than 900 sec, set it to 900 sec");
            collectInterval = 900;
        }

        scheduler = new Timer();
        scheduler.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // A TimerTask that throws ends the Timer's thread and with it all later runs, so
                // errors are logged here instead.
                try {
                    collectMetrics();
                } catch (Exception ex) {
                    LOG.error("Exception when collecting Metrics from scheduler", ex);
                }
            }
        }, 0, collectInterval * 1000);
    }

    /**
     * scheduler is null if init returned early for an interval of 0 or was never called.
     */
    public void destroy() {
        if (null != scheduler) {
            scheduler.cancel();
        }
    }

    @Override
    public void serviceStarted(DeploymentMetadata dm) {
        dmList.add(dm);
    }

    @Override
    public void serviceStopped(DeploymentMetadata dm) {
        dmList.remove(dm);
    }

    /**
     * Server start and stop do not change the list; only deployment and service events do.
     */
    @Override
    public void serverStarted() {
    }

    @Override
    public void serverStopped() {
    }

    @Override
    public void taskDeployed(DeploymentMetadata dm) {
        dmList.add(dm);
    }

    @Override
    public void taskUndeployed(DeploymentMetadata dm) {
        dmList.remove(dm);
    }

}
