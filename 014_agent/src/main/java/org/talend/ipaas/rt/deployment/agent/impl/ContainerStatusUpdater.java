/*
 * Builds a statistics snapshot of this engine (deployed flow count, heap, load average, uptime,
 * disk and directory sizes, optionally job-server host and ports) and sends it to the dispatcher
 * under the account and container ids. start() schedules run() at a fixed delay and must follow
 * the setters, since it reads the executor, interval, cache period and job server root path. When
 * the observability configuration is enabled, a second scheduled task pushes gauges through a
 * metrics client at the configured push frequency. The idle flag makes run() skip sending without
 * cancelling the schedule. Directory sizes come from CachedDirectorySize suppliers that recompute
 * at most once per cache period and otherwise return the last value.
 */
package org.talend.ipaas.rt.deployment.agent.impl;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.talend.ipaas.engine.EngineInstanceInfo;
import org.talend.ipaas.engine.observability.ObservabilityService;
import org.talend.ipaas.engine.observability.property.MetricsClientConfigurationDefinition;
import org.talend.ipaas.engine.observability.re.MetricsClientManager;
import org.talend.ipaas.engine.observability.re.MetricsClientOwner;
import org.talend.ipaas.rt.common.model.ContainerStatisticsInfo;
import org.talend.ipaas.rt.deployment.agent.FlowDeployInfoProvider;
import org.talend.ipaas.rt.deployment.agent.impl.statistics.ContainerStatisticsLogger;
import org.talend.ipaas.rt.dispatcher.DispatcherEngine;
import org.talend.ipaas.rt.flow.container.ContainerStatisticsActivation;
import org.talend.ipaas.rt.flow.container.ContainerStatisticsProvider;
import org.talend.ipaas.rt.flow.container.ContainerStatusUpdateTrigger;
import org.talend.ipaas.rt.flow.container.logging.MdcUtils;
import org.talend.ipaas.rt.flow.container.utils.FileUtils;
import org.talend.observability.client.ObservabilityMetricsClient;

/**
 * A service which updates a container status with a dispatcher every time a time interval passed since the last update.
 */
public class ContainerStatusUpdater implements ContainerStatusUpdateTrigger, Runnable, ContainerStatisticsProvider, MetricsClientOwner, ContainerStatisticsActivation {

    private static final Logger LOG = LogManager.getLogger(ContainerStatusUpdater.class);

    /**
     * Gauge names pushed by collectAndSendMetricsToOMC; the job server one is sent only when the
     * engine is not unified.
     */
    private static final String RE_EXECUTION_COUNT_CURRENT = "re_execution_count_current";
    private static final String RE_EXECUTION_COUNT_MAX = "re_execution_count_max";
    private static final String RE_LOGS_DIRECTORY_BYTES_USED = "re_logs_directory_bytes_used";
    private static final String RE_JOBSERVER_DIRECTORY_BYTES_USED = "re_jobserver_directory_bytes_used";

    private FlowDeployInfoProvider flowDeployInfo;
    private DispatcherEngine dispatcher;
    /**
     * In seconds; used both as the initial delay and as the delay between the end of one run and
     * the start of the next.
     */
    private long statusUpdateInterval;
    /**
     * In seconds; start() replaces values below 1 with 3600.
     */
    private long directorySizeCachePeriodSec;
    /**
     * When true on a non-unified engine, each snapshot also carries the host address and the two
     * job server ports.
     */
    private boolean statusJobserverInfo;
    private String accountId;
    private String containerId;
    private String jobServerRootPath;
    private Integer maxDeployedFlow;

    private ScheduledExecutorService scheduledExecutor;
    private ConfigurationAdmin configurationAdmin;
    private ObservabilityService observabilityService;
    private MetricsClientManager metricsClientManager;
    private ContainerStatisticsLogger containerStatisticsLogger;
    private EngineJavaVersionsInfo engineJavaVersionsInfo;

    /**
     * Non-null only between start() and stop(); start() uses it to refuse a second start and
     * updateContainerStatistics uses it to tell whether the updater is running.
     */
    private ScheduledFuture<?> statusUpdater;
    /**
     * Handle of the metrics push task, set only while observability is active.
     */
    private ScheduledFuture<?> omcUpdater;
    /**
     * Host and ports are looked up lazily and kept once found; null means not yet fetched or the
     * lookup failed, so the next snapshot tries again.
     */
    private String host;
    private Integer fileServerPort;
    private Integer commandServerPort;
    private ObservabilityMetricsClient metricsClient;
    private File homeFolder;
    /**
     * When true, run() logs and skips the dispatcher call; the schedule itself keeps firing.
     */
    private boolean idle;
    /**
     * Created in start(); the job server supplier stays null on a unified engine.
     */
    private Supplier<Long> directorySizeEngine;
    private Supplier<Long> directorySizeJobServer;
    private Supplier<Long> directorySizeEngineLogs;

    public void setIdle(boolean idle) {
        this.idle = idle;
    }

    public void setJobServerRootPath(String jobServerRootPath) {
        this.jobServerRootPath = jobServerRootPath;
    }

    public void setFlowDeployInfo(FlowDeployInfoProvider flowDeployInfo) {
        this.flowDeployInfo = flowDeployInfo;
    }

    public void setDispatcher(DispatcherEngine dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void setStatusUpdateInterval(long statusUpdateInterval) {
        this.statusUpdateInterval = statusUpdateInterval;
    }

    public void setDirectorySizeCachePeriodSec(long directorySizeCachePeriodSec) {
        this.directorySizeCachePeriodSec = directorySizeCachePeriodSec;
    }

    public void setStatusJobserverInfo(boolean statusJobserverInfo) {
        this.statusJobserverInfo = statusJobserverInfo;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setContainerId(String containerId) {
        this.containerId = containerId;
    }

    public void setMaxDeployedFlow(Integer maxDeployedFlow) {
        this.maxDeployedFlow = maxDeployedFlow;
    }

    public void setScheduledExecutor(ScheduledExecutorService scheduledExecutor) {
        this.scheduledExecutor = scheduledExecutor;
    }

    public void setConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
        this.configurationAdmin = configurationAdmin;
    }

    public void setObservabilityService(ObservabilityService observabilityService) {
        this.observabilityService = observabilityService;
    }

    public void setMetricsClientManager(MetricsClientManager metricsClientManager) {
        this.metricsClientManager = metricsClientManager;
    }

    public void setContainerStatisticsLogger(ContainerStatisticsLogger containerStatisticsLogger) {
        this.containerStatisticsLogger = containerStatisticsLogger;
    }

    public void setEngineJavaVersionsInfo(EngineJavaVersionsInfo engineJavaVersionsInfo) {
        this.engineJavaVersionsInfo = engineJavaVersionsInfo;
    }

    public void start() {
        if (statusUpdater != null) {
            throw new IllegalStateException("The ContainerStatusUpdater is already running.");
        }
        // The first run happens only after one full interval; with an interval of 60, the first
        // update is sent 60 s after start and each later one 60 s after the previous run ends.
        statusUpdater = scheduledExecutor.scheduleWithFixedDelay(this, statusUpdateInterval, statusUpdateInterval, TimeUnit.SECONDS);
        // Registration lets the manager restart or shut down the metrics client through the
        // MetricsClientOwner methods below.
        metricsClientManager.registerMetricsClientOwner(this);
        // Failures here are logged inside initObservability and never stop start().
        initObservability();
        // For example a configured period of 0 or -5 becomes 3600 seconds.
        if (1 > directorySizeCachePeriodSec) {
            LOG.warn("incorrect configured calculated directory size cache period - {} (one hour will used instead)", directorySizeCachePeriodSec);
            directorySizeCachePeriodSec = TimeUnit.SECONDS.convert(1, TimeUnit.HOURS);
        }
        // Disk totals and the engine directory size are measured from the karaf.home directory.
        homeFolder = new File(System.getProperty("karaf.home"));
        directorySizeEngine = new CachedDirectorySize(homeFolder.toPath(), directorySizeCachePeriodSec);
        if (!EngineInstanceInfo.UNIFIED_ENGINE) {
            directorySizeJobServer = new CachedDirectorySize(Paths.get(jobServerRootPath), directorySizeCachePeriodSec);
        }
        // Engine logs are sized under karaf.data/log; this supplier feeds only the metrics gauges,
        // not the dispatcher snapshot.
        Path engineLogsDirectoryPath = Paths.get(System.getProperty("karaf.data") + "/log");
        directorySizeEngineLogs = new CachedDirectorySize(engineLogsDirectoryPath, directorySizeCachePeriodSec);
    }

    public void stop() {
        if (statusUpdater != null) {
            // cancel(false) lets an update already in progress finish; clearing the handle allows
            // start() to be called again.
            statusUpdater.cancel(false);
            statusUpdater = null;
        }
        // Also cancels the metrics push task and shuts the metrics client down.
        stopObservability();
    }

    @Override
    public void updateContainerStatistics() {
        if (statusUpdater != null) {
            // Runs one extra update right away on the shared executor, outside the fixed-delay
            // schedule.
            scheduledExecutor.execute(this);
        } else {
            LOG.info("Received a request to force container status update while the updater is shutdown. Ignoring.");
        }
    }

    @Override
    public void run() {
        try {
            // Clears any logging context left on the pooled executor thread, so it does not tag
            // these log lines.
            MdcUtils.clearContext();
            if (idle) {
                LOG.info("Engine is IDLE, skipping statistics update");
            }
            else {
                dispatcher.updateContainerStatistics(accountId, containerId, getContainerStatisticsInfo());
                LOG.info("UpdateContainerStatistics done");
            }
        } catch (Exception e) {
            LOG.error("Exception during sending container status.", e);
        }
    }

    /**
     * Every call measures the live JVM and disk values; the flow count comes from the deploy info
     * provider, and directory sizes come from the caches. The result also goes to the optional
     * statistics logger.
     */
    public ContainerStatisticsInfo getContainerStatisticsInfo() {
        ContainerStatisticsInfo ci = new ContainerStatisticsInfo();

        ci.setFlowCount(flowDeployInfo.getNumberOfDeployedFlows());
        ci.setMaxDeployedFlow(maxDeployedFlow);

        final MemoryUsage memoryUsage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        ci.setUsedMemory(memoryUsage.getUsed());
        ci.setMaxMemory(memoryUsage.getMax());

        // The JVM reports a negative value when the platform has no load average.
        ci.setCPUUsage(ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage());

        // Milliseconds are truncated to whole seconds, e.g. 125900 ms becomes 125.
        ci.setUptime(ManagementFactory.getRuntimeMXBean().getUptime() / 1000);

        // disk usage
        final long totalSpace = homeFolder.getTotalSpace();
        // Usage is for the partition holding karaf.home: with 500 GB total and 120 GB usable, 380
        // GB is reported as used.
        ci.setUsedDisk(totalSpace - homeFolder.getUsableSpace());
        ci.setMaxDisk(totalSpace);
        // May be up to one cache period old, and is 0 until the first period has elapsed.
        ci.setEngineDisk(directorySizeEngine.get());

        if (statusJobserverInfo && !EngineInstanceInfo.UNIFIED_ENGINE) {
            if (null == host) {
                try {
                    // A failure leaves host null, so the snapshot reports no host and the next
                    // call retries the lookup.
                    host = InetAddress.getLocalHost().getHostAddress();
                } catch (UnknownHostException e) {
                    LOG.error("Unable to retrieve host address", e);
                }
            }

            ci.setHost(host);
            // Both ports are re-read when either is missing; if the file port parses but the
            // command port is absent or malformed, the exception leaves the command port null and
            // the next snapshot reads both again.
            if (null == fileServerPort || null == commandServerPort) {
                try {
                    final Configuration configuration = configurationAdmin.getConfiguration("org.talend.remote.jobserver.server", null);
                    final Dictionary<String, Object> properties = configuration.getProperties();
                    fileServerPort = Integer
                            .parseInt(properties.get("org.talend.remote.jobserver.server.TalendJobServer.FILE_SERVER_PORT").toString());
                    commandServerPort = Integer
                            .parseInt(properties.get("org.talend.remote.jobserver.server.TalendJobServer.COMMAND_SERVER_PORT").toString());
                } catch (Exception e) {
                    LOG.error("Unable to retrieve ports", e);
                }
            }
            ci.setFileServerPort(fileServerPort);
            ci.setCommandServerPort(commandServerPort);
        }
        // Java version details are added to every snapshot, whatever the job server setting.
        engineJavaVersionsInfo.populateJavaVersionInfo(ci);
        // The statistics logger is optional and only receives the finished snapshot.
        if (null != containerStatisticsLogger) {
            containerStatisticsLogger.log(ci);
        }
        return ci;
    }

    /**
     * Builds the client configuration from the observability service on each call, so a restart
     * picks up current values; any exception, including from client construction, is logged as a
     * warning and leaves observability off.
     */
    private void initObservability() {
        try {
            final MetricsClientConfigurationDefinition metricsClientConfiguration =
                    observabilityService.buildRemoteEngineMetricsClientConfiguration();
            if (metricsClientConfiguration.isEnabled()) {
                // The same frequency drives the client's own push interval and the fixed delay of
                // the gauge task.
                final int pushFrequencyMs = metricsClientConfiguration.getPushFrequencyMs();
                LOG.info("OMC activated with values:\nOMC_HOST: {},\nOMC_PORT: {},\nOMC_ALLOWLIST: {},\nOMC_PUSH_FREQ_MS: {}",
                        metricsClientConfiguration.getOmcHost(),
                        metricsClientConfiguration.getOmcPort(),
                        metricsClientConfiguration.getAllowList(),
                        pushFrequencyMs);
                initMetricsClient(metricsClientConfiguration);
                omcUpdater = scheduledExecutor.scheduleWithFixedDelay(this::collectAndSendMetricsToOMC, pushFrequencyMs, pushFrequencyMs, TimeUnit.MILLISECONDS);
            } else {
                LOG.info("OMC is not activated.");
            }
        } catch (Exception e) {
            LOG.warn("Unable to start the Observability Metrics Client", e);
        }
    }

    /**
     * Source is /remote-engine/ followed by the container id; the account id must parse as a UUID,
     * otherwise UUID.fromString throws and initObservability logs the failure.
     */
    private void initMetricsClient(MetricsClientConfigurationDefinition metricsClientConfiguration) {
        URI source = URI.create(String.format("/remote-engine/%s", containerId));
        Map<String, String> executionContext = new HashMap<>();
        metricsClient = new ObservabilityMetricsClient.Builder()
                .source(source)
                .accountId(UUID.fromString(accountId))
                .omcHost(metricsClientConfiguration.getOmcHost())
                .omcPort(metricsClientConfiguration.getOmcPort())
                .pushFrequencyInMs(metricsClientConfiguration.getPushFrequencyMs())
                .jmxAllowlist(metricsClientConfiguration.getAllowList())
                .executionContext(executionContext)
                .buildAndLaunch();
    }

    private void collectAndSendMetricsToOMC() {
        // Each gauge is tagged with the container id under remote_engine_id.
        Map<String, String> context = new HashMap<>();
        context.put("remote_engine_id", containerId);

        metricsClient.gauge(RE_EXECUTION_COUNT_CURRENT, (double) flowDeployInfo.getNumberOfDeployedFlows(), context);
        metricsClient.gauge(RE_EXECUTION_COUNT_MAX, maxDeployedFlow.doubleValue(), context);
        // The logs size comes from its cache, so it changes at most once per cache period even
        // with a short push frequency.
        metricsClient.gauge(RE_LOGS_DIRECTORY_BYTES_USED, (double) directorySizeEngineLogs.get().longValue(), context);

        // Matches start(), where the job server supplier is created only on a non-unified engine.
        if (!EngineInstanceInfo.UNIFIED_ENGINE) {
            metricsClient.gauge(RE_JOBSERVER_DIRECTORY_BYTES_USED, (double) directorySizeJobServer.get().longValue(), context);
        }
    }

    @Override
    public void startMetricsClient() {
        LOG.info("Starting Observability for Remote Engine metrics (JMX and business)");
        initObservability();
    }

    @Override
    public void shutdownMetricsClient() {
        LOG.info("Stopping Observability for Remote Engine metrics (JMX and business)");
        stopObservability();
    }

    /**
     * Each resource is released separately and its field cleared, so calling this again, or before
     * anything was started, does nothing.
     */
    private void stopObservability() {
        if (omcUpdater != null) {
            omcUpdater.cancel(false);
            omcUpdater = null;
        }
        if (metricsClient != null) {
            metricsClient.shutdown();
            metricsClient = null;
        }
    }

    /**
     * Shutting down first means the old push task and client are gone before a new configuration
     * is built and a new client launched.
     */
    @Override
    public void updateMetricsClient() {
        LOG.info("Reloading the Remote Engine Observability metrics client");
        shutdownMetricsClient();
        startMetricsClient();
    }

    /**
     * Logs only on the transition from active to idle; the scheduled task is not cancelled.
     */
    @Override
    public void stopContainerStatisticsUpdater() {
        if (!idle) {
            LOG.info("stopping engine statistics updating");
        }
        idle = true;
    }

    @Override
    public void startContainerStatisticsUpdater() {
        if (idle) {
            LOG.info("starting engine statistics updating");
        }
        idle = false;
    }

    /**
     * Simple caching directories size calculator with parallel/repeats request handling.
     *
     */
    class CachedDirectorySize implements Supplier<Long> {

        /**
         * tryLock lets a concurrent caller skip the calculation and return the last value instead
         * of waiting for a directory walk.
         */
        private final Lock lock = new ReentrantLock();

        private final Path directory;

        /**
         * Held in milliseconds, converted from the seconds passed to the constructor.
         */
        private final long minCachePeriod;

        /**
         * Starts at construction time, so no calculation happens until one period has passed; with
         * a 3600 s period, get() returns 0 for the first hour.
         */
        private long lastCalculationTime = System.currentTimeMillis();

        private long lastCalculatedSpace;

        CachedDirectorySize(Path directoryPath, long minCachePeriodSec) {
            this.directory = directoryPath;
            this.minCachePeriod = minCachePeriodSec * 1000;
            LOG.info("cached directory size calculator - ttl: {} sec, path: {}", minCachePeriodSec, directoryPath);
        }

        @Override
        public Long get() {
            if (lock.tryLock()) {
                try {
                    // With a 3600000 ms period and a last calculation at time T, a call at T +
                    // 3600001 recalculates; any earlier call returns the cached size.
                    if (System.currentTimeMillis() > (lastCalculationTime + minCachePeriod)) {
                        if (Files.exists(directory)) {
                            if (Files.isDirectory(directory)) {
                                lastCalculatedSpace = FileUtils.getFolderSize(directory);
                            } else {
                                LOG.warn("unable to calculate size for non-directory path {}", directory);
                            }
                        } else {
                            LOG.warn("unable to calculate size of non-existent path {}", directory);
                        }
                        // The timestamp moves on even when the path is missing or not a directory,
                        // so the warning repeats at most once per period and the previous size is
                        // kept.
                        lastCalculationTime = System.currentTimeMillis();
                    }
                } catch (Throwable e) {
                    LOG.warn("unable to calculate size for directory {}", directory, e);
                    // A failed walk reports 0 until the next period, rather than keeping a stale
                    // size.
                    lastCalculatedSpace = 0;
                    lastCalculationTime = System.currentTimeMillis();
                } finally {
                    lock.unlock();
                }
            }
            // Read outside the lock, so a caller that lost tryLock gets whatever size was last
            // stored.
            return lastCalculatedSpace;
        }
    }
}
