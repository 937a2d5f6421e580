/*
 * Periodically polls metrics for each currently running deployment and writes them to the log.
 * Deployments enter and leave a concurrent set through the lifecycle callbacks serviceStarted and
 * serviceStopped. After init, a single-thread scheduler calls collectMetrics at a fixed rate.
 * collectMetrics sends each deployment, by artifact type, either to the Talend Runtime client
 * (OSGi) or to the microservice client, and logs the result with metric MDC fields. The interval
 * must be set before init, and both clients before the first run; destroy stops the scheduler.
 */
package org.talend.ipaas.rt.dsrunner.mc;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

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
import org.talend.ipaas.rt.dsrunner.common.exception.MicroserviceClientException;
import org.talend.ipaas.rt.dsrunner.common.exception.TalendRuntimeClientException;
import org.talend.ipaas.rt.dsrunner.common.metric.DataServiceMetrics;
import org.talend.ipaas.rt.dsrunner.common.metric.RouteMetrics;
import org.talend.ipaas.rt.dsrunner.common.trun.TalendRuntimeClient;
import org.talend.ipaas.rt.dsrunner.common.trun.TalendRuntimeLifecycleListener;
import org.talend.ipaas.rt.dsrunner.common.utils.LogUtils;

public class MetricsCollectorImpl implements MetricsCollector, TalendRuntimeLifecycleListener, MicroserviceLifecycleListener {

	private static final String ROUTE_NAME_PLACEHOLDER = "{} [RouteName:{}] {}";
	private static final String SERVICE_NAME_PLACEHOLDER = "{} [ServiceName:{}] {}";
	private static final Logger LOG = LoggerFactory.getLogger(MetricsCollectorImpl.class);
	private static final String LOG_ENTRY_PREFIX_DS = "DS RUNNER METRIC - DS:";
	private static final String LOG_ENTRY_PREFIX_ROUTE = "DS RUNNER METRIC - ROUTE:";

	/**
	 * Grace period destroy gives running collections before forcing the scheduler down.
	 */
	private static final Integer SCHEDULER_SHUTDOWN_TIMEOUT_SECONDS = 1;

	/**
	 * A single thread runs every collection, so the MDC values set in collectMetrics belong to
	 * that thread alone.
	 */
	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

	/**
	 * Seconds between collections; 0 disables collection, and init clamps any other value into the
	 * range 10 to 900.
	 */
	private int collectInterval = 10;

	// Talend Runtime
	private TalendRuntimeClient talendRuntimeClient;

	// Microservice runtime
	private MicroserviceClient microserviceClient;


	/**
	 * A concurrent key set lets the lifecycle callbacks add or remove entries while forEach
	 * iterates, without a ConcurrentModificationException; duplicates collapse by equals.
	 */
	private final Set<DeploymentMetadata> deployments = ConcurrentHashMap.newKeySet();

	public void collectMetrics() {

		try {
			// Set logger specific MDC
			MDC.put("eventCategory", "metrics");
			MDC.put("ticLogLevel", "33");

			deployments.forEach(dm -> {

				// These keys are overwritten for each deployment, so each log line carries the
				// identifiers of the deployment being measured.
				MDC.put("flowExecutionId", dm.getTaskExecutionId());
				MDC.put("taskExecutionId", dm.getTaskExecutionId());
				MDC.put("flowID", dm.getFlowId());

				try {
					// Artifact types other than OSGI and MICROSERVICE are skipped without logging.
					if (dm.getArtifactType() == ArtifactType.OSGI) {
						prepateOSGiMetrics(dm);
					} else if (dm.getArtifactType() == ArtifactType.MICROSERVICE) {
						prepareMicroserviceMetrics(dm);
					}
				} catch (Exception ex) {
					// do not stop trying other deployments if an exception happens : just log it
					LOG.warn(LogUtils.msg(dm, "[ESB] Metrics failed"), ex);
				}

			});
		} finally {
			// Clears every MDC key on the scheduler thread, the per-deployment ones included, even
			// if iteration threw.
			MDC.clear();
		}
	}

	/**
	 * Only REST data services and routes are queried here; a SOAP data service logs nothing.
	 * Standalone microservices add the management base path and credentials. Client exceptions are
	 * logged as warnings, and any other exception reaches the catch in collectMetrics.
	 */
	private void prepareMicroserviceMetrics(DeploymentMetadata dm) {

		try {
			boolean isStandaloneMS = dm.isStandaloneMicroservice();

			if (dm.getJobType() == JobType.DATA_SERVICE) {
				if (dm.getServiceType() == ServiceType.REST) {

					DataServiceMetrics dsMetricsREST = null;
					if (isStandaloneMS) {
						dsMetricsREST = microserviceClient.getCXFMetricsForStandaloneMS(dm.getMetricPath(),
								dm.getHttpPort(), dm.getManagementServerBasePath(), dm.getSecurityUsername(),
								dm.getSecurityPassword());
					} else {
						dsMetricsREST = microserviceClient.getCXFMetrics(dm.getMetricPath(), dm.getHttpPort());
					}
					LOG.info(SERVICE_NAME_PLACEHOLDER, LOG_ENTRY_PREFIX_DS, dm.getMetricPath(), dsMetricsREST);
				}

			} else if (dm.getJobType() == JobType.ROUTE) {

				RouteMetrics routeMetrics = null;

				if (isStandaloneMS) {
					routeMetrics = microserviceClient.getCamelMetricsForStandaloneMS(dm.getHttpPort(),
							dm.getManagementServerBasePath(), dm.getSecurityUsername(), dm.getSecurityPassword());
				} else {
					routeMetrics = microserviceClient.getCamelMetrics(dm.getHttpPort());
				}
				LOG.info(ROUTE_NAME_PLACEHOLDER, LOG_ENTRY_PREFIX_ROUTE, dm.getMetricPath(), routeMetrics);
			}
		} catch (MicroserviceClientException e) {
			LOG.warn(LogUtils.msg(dm, "[ESB] Metrics failed due to Microservice Jolokia connection issue: {}",
					e.getMessage()));
		}

	}

	/**
	 * SOAP and REST data services use the same CXF call and differ only in branch; routes are
	 * looked up by metric path. Any other job or service type logs nothing.
	 */
	private void prepateOSGiMetrics(final DeploymentMetadata dm) {
		try {
			if (dm.getJobType() == JobType.DATA_SERVICE) {
				if (dm.getServiceType() == ServiceType.SOAP) {

					DataServiceMetrics dsMetricsSOAP = talendRuntimeClient.getCXFMetrics(dm.getMetricPath());
					LOG.info(SERVICE_NAME_PLACEHOLDER, LOG_ENTRY_PREFIX_DS, dm.getMetricPath(), dsMetricsSOAP);

				} else if (dm.getServiceType() == ServiceType.REST) {

					DataServiceMetrics dsMetricsREST = talendRuntimeClient.getCXFMetrics(dm.getMetricPath());
					LOG.info(SERVICE_NAME_PLACEHOLDER, LOG_ENTRY_PREFIX_DS, dm.getMetricPath(), dsMetricsREST);

				}

			} else if (dm.getJobType() == JobType.ROUTE) {

				RouteMetrics routeMetrics = talendRuntimeClient.getCamelMetrics(dm.getMetricPath());
				LOG.info(ROUTE_NAME_PLACEHOLDER, LOG_ENTRY_PREFIX_ROUTE, dm.getMetricPath(), routeMetrics);
			}
		} catch (TalendRuntimeClientException e) {
			LOG.warn(LogUtils.msg(dm, "[ESB] Metrics failed due to Talend Runtime connection issue: {}",
					e.getMessage()));
		}
	}

	/**
	 * Read only by init, so a value set after init has no effect on the schedule.
	 */
	public void setcollectInterval(int collectInterval) {
		this.collectInterval = collectInterval;
	}

	public void setTalendRuntimeClient(TalendRuntimeClient talendRuntimeClient) {
		this.talendRuntimeClient = talendRuntimeClient;
	}

	public void setMicroserviceClient(MicroserviceClient microserviceClient) {
		this.microserviceClient = microserviceClient;
	}

	public void init() {

		// Zero returns before scheduling, so no collection ever runs. Otherwise the value is
		// clamped: 5 becomes 10, a negative value becomes 10, and 1200 becomes 900.
		if (this.collectInterval == 0) {

			LOG.info("No metric collection as the collection interval is 0");
			return;

		} else {

			if (this.collectInterval < 10) {

				LOG.warn("The collection interval is less than 10 sec, set it to 10 sec");
				this.collectInterval = 10;

			}

			if (this.collectInterval > 900) {

				LOG.warn("The collection interval is higher than 900 sec, set it to 900 sec");
				this.collectInterval = 900;

			}

		}

		// The initial delay of 0 starts the first collection at once. The catch stops an exception
		// from cancelling all later runs, which scheduleAtFixedRate would otherwise do.
		scheduler.scheduleAtFixedRate(() -> {
			try {
				collectMetrics();
			} catch (Exception ex) {
				LOG.error("Exception when collecting Metrics from scheduler", ex);
			}
		}, 0, collectInterval, TimeUnit.SECONDS);
	}

	/**
	 * Lets a running collection finish for up to one second, then interrupts it with shutdownNow.
	 */
	public void destroy() {
		scheduler.shutdown();
		try {
			if (!scheduler.awaitTermination(SCHEDULER_SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
				scheduler.shutdownNow();
			}
		} catch (InterruptedException e) {
			scheduler.shutdownNow();
		}
	}

	@Override
	public void serviceStarted(DeploymentMetadata dm) {
		// Adding a deployment that is already present leaves the set unchanged.
		deployments.add(dm);
	}

	@Override
	public void serviceStopped(DeploymentMetadata dm) {
		deployments.remove(dm);
	}
}
