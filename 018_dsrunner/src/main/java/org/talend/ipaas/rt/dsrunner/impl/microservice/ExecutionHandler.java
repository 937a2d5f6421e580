/*
 * Runs each microservice as an external OS process, on its own HTTP port taken from a configured
 * range, with one worker thread per port. The constructor works out the port range and the enabled
 * flag. init loads saved recovery metadata into the state handler, creates the worker pool, and
 * can queue a background recovery pass; that pass releases a latch which isRecoveryDone waits on.
 * start submits the process task built by exec, records the started state with its port and
 * Future, and saves that state for later recovery. stop cancels the Future, which interrupts the
 * worker, and the worker then kills the process. The handler collaborators must be injected
 * through the setters before init or start is called.
 */
package org.talend.ipaas.rt.dsrunner.impl.microservice;

import static java.util.stream.Collectors.toList;
import static org.talend.ipaas.rt.dsrunner.common.ExecutionState.DEFECTIVE;
import static org.talend.ipaas.rt.dsrunner.common.ExecutionState.FAILED;
import static org.talend.ipaas.rt.dsrunner.common.utils.LogUtils.msg;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.engine.FlowDeployInfo;
import org.talend.ipaas.rt.dsrunner.bean.AbstractDeploymentInfo;
import org.talend.ipaas.rt.dsrunner.bean.microservice.DeploymentInfo;
import org.talend.ipaas.rt.dsrunner.common.DeploymentMetadata;
import org.talend.ipaas.rt.dsrunner.common.ExecutionStartupObserver;
import org.talend.ipaas.rt.dsrunner.common.ExecutionState;
import org.talend.ipaas.rt.dsrunner.common.StateReport;
import org.talend.ipaas.rt.dsrunner.common.exception.DSRunnerDefectiveException;
import org.talend.ipaas.rt.dsrunner.common.exception.DSRunnerException;
import org.talend.ipaas.rt.dsrunner.common.exception.DSRunnerRecoverableException;
import org.talend.ipaas.rt.dsrunner.common.exception.RecoverableMicroserviceClientException;
import org.talend.ipaas.rt.dsrunner.internal.MicroserviceConfigHolder;
import org.talend.remote.jobserver.commons.utils.EnvironmentUtils;
import org.talend.remote.jobserver.commons.utils.ProcessHelperUtils;
import org.talend.remote.jobserver.commons.utils.RunAsUserUtils;

public class ExecutionHandler {

    /**
     * Seconds to wait after an orderly shutdown before forcing one with shutdownNow; the next
     * constant is how long to wait after shutdownNow before only logging an error.
     */
    private static final int EXECUTOR_SERVICE_SHUTDOWN_AWAIT_TERMINATION_SECONDS = 2;
    private static final int EXECUTOR_SERVICE_SHUTDOWN_NOW_AWAIT_TERMINATION_SECONDS = 2;
    /**
     * Applies only to the recovery executor, which runs the single recovery pass.
     */
    private static final int RECOVERY_SERVICE_SHUTDOWN_TIMEOUT_SECONDS = 1;
    private static final Logger LOG = LoggerFactory.getLogger(ExecutionHandler.class);

    private StateHandler stateHandler;
    private ConfigurationHandler configurationHandler;
    private FileHandler fileHandler;
    private LogHandler logHandler;
    private MetricsHandler metricsHandler;

    /**
     * A fixed pool with one thread per port, because each exec task blocks in waitFor for the
     * whole life of its process.
     */
    private ExecutorService executorService;

    private boolean recoveryExecute;
    private ExecutorService recoveryService;
    /**
     * The count starts at zero so isRecoveryDone returns at once when no recovery is scheduled;
     * init replaces it with a count of one that recoverArtifacts releases.
     */
    private CountDownLatch recoveryCountDown = new CountDownLatch(0);

    /**
     * When false, start and stop return null and init and destroy do nothing.
     */
    private boolean enabled;
    private List<Integer> portsRange = new ArrayList<>();
    /**
     * Filled by readMetadatas from saved recovery files, then walked in order by recoverArtifacts.
     */
    private List<DeploymentInfo> artifactsToRecover = new ArrayList<>();

    public ExecutionHandler() {
    }

    /**
     * Ports are consecutive from the range start, one per allowed instance. For example, start
     * 8000 with limit 3 gives [8000, 8001, 8002] and enables the feature; a limit of 0 or less
     * leaves the range empty and the feature disabled.
     */
    public ExecutionHandler(MicroserviceConfigHolder config) {
        this.recoveryExecute = config.isMsRecoveryExecute();

        int portsLimit = config.getRunningInstanceLimit();
        if (portsLimit > 0) {
            portsRange = IntStream
                    .range(config.getHttpPortRangeStart(), config.getHttpPortRangeStart() + portsLimit)
                    .boxed().collect(toList());
            enabled = true;
        } else {
            enabled = false;
        }
    }

    /**
     * Metadata is read first, so the state handler knows every saved execution and its port before
     * the pool exists and before recovery starts. Recovery runs on its own thread, so init returns
     * without waiting for it.
     */
    public void init() {
        if (enabled) {
            // do not perform any Runtime.halt(status) here
            this.readMetadatas();
            initExecutorService();
            if (this.recoveryExecute) {
                recoveryCountDown = new CountDownLatch(1);
                initRecoveryService();
                this.recoveryService.submit(this::recoverArtifacts);
            }
        }
    }

    /**
     * Both services also have shutdown hooks registered in their init methods, so they may be shut
     * down again at JVM exit.
     */
    public void destroy() {
        if (enabled) {
            shutdownExecutorService();
            shutdownRecoveryService();
        }
    }

    /**
     * Works in two phases. shutdown lets running tasks continue, and after 2 s shutdownNow
     * interrupts the workers. Each interrupted exec task then takes its InterruptedException path
     * and kills its process. After a further 2 s the method only logs.
     */
    private void shutdownExecutorService() {
        if (enabled) {
            LOG.info("ThreadPoolService shutdown");
            executorService.shutdown();
            try {
                if (!executorService.awaitTermination(EXECUTOR_SERVICE_SHUTDOWN_AWAIT_TERMINATION_SECONDS,
                        TimeUnit.SECONDS)) {
                    executorService.shutdownNow();
                    LOG.info("ThreadPoolService shutdownNow");
                    if (!executorService.awaitTermination(EXECUTOR_SERVICE_SHUTDOWN_NOW_AWAIT_TERMINATION_SECONDS,
                            TimeUnit.SECONDS)) {
                        LOG.error("ThreadPoolService did not terminate gracefully");
                    }
                }
            } catch (InterruptedException ie) {
                executorService.shutdownNow();
                // Restores the interrupt flag that awaitTermination cleared, so the caller can
                // still see it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Same two-phase pattern as the execution pool, but with a single 1-second wait, and the
     * interrupt flag is not restored.
     */
    protected void shutdownRecoveryService() {
        if (this.recoveryService != null) {
            this.recoveryService.shutdown();
            try {
                // Wait a while for existing tasks to terminate
                if (!this.recoveryService.awaitTermination(RECOVERY_SERVICE_SHUTDOWN_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                    this.recoveryService.shutdownNow();
                }
            } catch (InterruptedException e) { // NOSONAR
                // (Re-)Cancel if current thread also interrupted
                this.recoveryService.shutdownNow();
            }
        }
    }

    private void initExecutorService() {
        // The pool size equals the number of ports, and that number is positive whenever the
        // constructor set enabled.
        this.executorService = Executors.newFixedThreadPool(this.portsRange.size());
        // The hook makes JVM exit interrupt the workers, which in turn kill the child processes.
        Runtime.getRuntime().addShutdownHook(new Thread(this::shutdownExecutorService));
    }

    protected void initRecoveryService() {
        this.recoveryService = Executors.newFixedThreadPool(1);
        Runtime.getRuntime().addShutdownHook(new Thread(this::shutdownRecoveryService));
    }

    /**
     * Recover one microservice execution
     */
    private void recoverArtifact(DeploymentInfo artifactRecovery) {
        // Refreshes the saved state through the state handler. An execution counts as recoverable
        // when it is FAILED or its error is a RecoverableMicroserviceClientException; it is then
        // restarted on its saved port with no observer. Otherwise it is only counted as started in
        // the metrics.
        String taskExecutionId = artifactRecovery.getFlowDeployInfo().getFlowExecutionId();
        if (LOG.isInfoEnabled()) {
            LOG.info(msg(artifactRecovery, "[ESB] Microservice Recovery start"));
        }
        try {
            DeploymentInfo state = stateHandler.retrieveAndUpdateActualState(artifactRecovery, null);

            String artifactId = state.getFlowDeployInfo().getArtifactId();
            StateReport stateReport = state.getStateReport();

            boolean recoverable = ExecutionState.FAILED == stateReport.getExecutionState()
                    || stateReport.getError() instanceof RecoverableMicroserviceClientException;
            // Logging is set up for executions that are running or about to be restarted; a null
            // logHandler is tolerated here.
            if (logHandler != null && (ExecutionState.RUNNING == stateReport.getExecutionState() || recoverable)) {
                logHandler.configureMicroservice(taskExecutionId, artifactRecovery.getFlowDeployInfo().getMdc(),
                        artifactId);
            }
            if (recoverable) {
                DeploymentMetadata metadata = artifactRecovery.getDeploymentMetadata();
                // Goes through start, so a new process and Future replace the old ones and the
                // recovery file is rewritten.
                this.start(artifactRecovery.getFlowDeployInfo(), metadata.getHttpPort(), null);
            } else {
                metricsHandler.serviceStarted(artifactRecovery);
            }
            if (LOG.isInfoEnabled()) {
                LOG.info(msg(artifactRecovery, "[ESB] Microservice Recovery success with execution state: {}",
                        stateReport.getExecutionState()));
            }

        } catch (DSRunnerRecoverableException recoverable) {
            // Recoverable failures mark the execution FAILED and any other exception marks it
            // DEFECTIVE. Nothing escapes, so one bad artifact does not stop the rest of the loop.
            LOG.error(msg(artifactRecovery, "[ESB] Microservice Recovery failed"), recoverable);
            stateHandler.setError(taskExecutionId, FAILED, recoverable.getMessage(), recoverable.getCause(), null, false);
        } catch (Exception defective) {
            LOG.error(msg(artifactRecovery, "[ESB] Microservice Recovery failed"), defective);
            stateHandler.setError(taskExecutionId, DEFECTIVE, defective.getMessage(), defective.getCause(), null, false);
        }
    }

    /**
     * All metadatas are read and added to state handler
     */
    protected void readMetadatas() {
        // Errors are only logged. If reading fails, artifactsToRecover keeps its previous value,
        // which is the empty list from construction, and recovery has nothing to do.
        try {
            LOG.info("[ESB] Microservice metadata read");
            artifactsToRecover = fileHandler.getAllArtifactRecovery();
            artifactsToRecover.forEach(item -> stateHandler.put(item));
        } catch (Exception e) {
            LOG.error("[ESB] Microservice metadata read failed", e);
        }

    }

    /**
     * Runs on the recovery thread and recovers artifacts one after another in list order.
     */
    protected void recoverArtifacts() {
        try {
            if (LOG.isInfoEnabled()) {
                LOG.info("[ESB] Microservice Global Recovery init");
                if (artifactsToRecover.isEmpty()) {
                    LOG.info("[ESB] Microservice Global Recovery nothing to recover");
                } else {
                    LOG.info("[ESB] Microservice Global Recovery start");
                }
            }
            for (DeploymentInfo artifactRecovery : artifactsToRecover) {
                recoverArtifact(artifactRecovery);
            }
            // The latch is released on both the success path and the catch path, so isRecoveryDone
            // cannot block forever after a failed pass.
            recoveryCountDown.countDown();
            if (LOG.isInfoEnabled()) {
                LOG.info("[ESB] Microservice Global Recovery success");
            }
        } catch (Exception e) {
            recoveryCountDown.countDown();
            LOG.error("[ESB] Microservices Global Recovery failed", e);
        }
    }

    // ***************************************************************
    // ** Manage HTTP Service Executions
    // ***************************************************************
    public StateReport start(FlowDeployInfo artifact, Integer port, ExecutionStartupObserver callback)
            throws DSRunnerException {
        // Returns null instead of throwing when the feature is disabled.
        if (enabled) {
            String taskExecutionId = artifact.getFlowExecutionId();
            LOG.debug("Starting {}", taskExecutionId);
            // exec submits the task before the state is set to started, so the process may already
            // be running when setToStartedState stores the Future that stop later uses.
            Future<Boolean> future = this.exec(taskExecutionId, artifact.getArtifactId(),
                    artifact.getRunAsUser(), callback);
            DeploymentInfo deploymentInfo = stateHandler.setToStartedState(taskExecutionId, port, future, callback, false);
            // Persists the new state so that readMetadatas and recoverArtifact can find this
            // execution after a restart.
            fileHandler.saveRecoveryState(stateHandler.getState(taskExecutionId));
            LOG.debug("Started {} on port {}", taskExecutionId, port);
            metricsHandler.serviceStarted(deploymentInfo);
            return deploymentInfo.getStateReport();
        } else {
            return null;
        }
    }

    /**
     * Returns null when disabled. Without a Future, for example for a state only loaded from
     * metadata, the execution is simply marked stopped.
     */
    public StateReport stop(String taskExecutionId, ExecutionStartupObserver callback) throws DSRunnerException {
        if (enabled) {
            LOG.debug("Stopping {}", taskExecutionId);
            final DeploymentInfo deploymentInfo = stateHandler.getState(taskExecutionId);
            if (deploymentInfo.getFuture() != null) {
                int port = deploymentInfo.getDeploymentMetadata().getHttpPort();
                // cancel(true) interrupts the worker blocked in waitFor, which sends exec into its
                // kill path. A false result means the task had already finished, so the state is
                // removed and the stop is reported as a defect.
                boolean cancel = deploymentInfo.getFuture().cancel(true);
                if (!cancel) {
                    stateHandler.removeState(taskExecutionId);
                    metricsHandler.serviceStopped(deploymentInfo);
                    throw new DSRunnerDefectiveException("Microservice {} has already been stopped", taskExecutionId);
                } else {
                    // waiting to be sure that service is really cancelled
                    while (stateHandler.isRunning(taskExecutionId)) {
                        try {
                            TimeUnit.MILLISECONDS.sleep(300);
                            LOG.debug("Waiting for {} to stop", taskExecutionId);
                        } catch (Exception e) { // NOSONAR
                            break;
                        }
                    }
                }
                LOG.debug("Stopped {} on port {}", taskExecutionId, port);
                metricsHandler.serviceStopped(deploymentInfo);
            } else {
                // no running future: mark the state as stopped
                stateHandler.setToStoppedState(taskExecutionId, callback);
                metricsHandler.serviceStopped(deploymentInfo);
            }
            return deploymentInfo.getStateReport();
        } else {
            return null;
        }
    }

    // ***************************************************************
    // ** Inner Services called for Microservice Execution
    // ***************************************************************
    protected Future<Boolean> exec(final String taskExecutionId, final String artifactId, final String runAsUser,
            ExecutionStartupObserver callback) throws DSRunnerException {
        // The file lists are resolved in the calling thread; the command file itself is chosen
        // later, inside the task.
        final List<File> executionFiles = fileHandler.getExecutionFiles(taskExecutionId, artifactId);
        final File executionDirectory = fileHandler.getExecutionDirectory(taskExecutionId, artifactId);

        // Exceptions other than InterruptedException, such as a missing .bat or .sh file, are not
        // caught here. They end the task and surface only through the returned Future.
        Callable<Boolean> callableTask = () -> {
            Process process = null;
            try {
                List<String> cmd;
                // Windows runs the first .bat file among the execution files; every other system
                // runs the first .sh file.
                if (EnvironmentUtils.isWindowsSystem()) {
                    cmd = configurationHandler
                            .extractCommands(new File(executionFiles.stream().map(File::getPath).filter(path -> path.endsWith(".bat"))
                                    .findFirst().orElseThrow(() -> new DSRunnerDefectiveException(
                                            "Missing execution file .bat with taskExecutionId={}", taskExecutionId))));
                } else {
                    cmd = configurationHandler.extractCommands(
                            new File(executionFiles.stream().map(File::getPath).filter(path -> path.endsWith(".sh")).findFirst()
                                    .orElseThrow(() -> new DSRunnerDefectiveException(
                                            "Missing execution file .sh with taskExecutionId={}", taskExecutionId))));
                }

                ProcessBuilder processBuilder = new ProcessBuilder();
                // Environment references in the commands are resolved against the builder's
                // environment, which starts as a copy of this JVM's environment.
                List<String> resolvedEnvCommands = configurationHandler.resolveEnvCommands(processBuilder.environment(), cmd);

                // With a run-as user, a prefix built with the configured sudo mode is inserted
                // before the command together with the execution directory.
                if (null != runAsUser) {
                    String runAsPrefixCommand = RunAsUserUtils.buildRunAsPrefixCommand(runAsUser,
                            configurationHandler.extractSudoMode());
                    String[] runAsUserCommands = RunAsUserUtils.insertRunAsPrefixCommand(runAsPrefixCommand,
                            resolvedEnvCommands.toArray(new String[0]), executionDirectory.getAbsolutePath());
                    Arrays.stream(runAsUserCommands).forEach(LOG::debug);
                    processBuilder.command(runAsUserCommands);
                } else {
                    resolvedEnvCommands.forEach(LOG::debug);
                    processBuilder.command(resolvedEnvCommands);
                }

                processBuilder.directory(executionDirectory);

                // Redirecting to a File truncates error.log and output.log each time the process
                // starts.
                processBuilder.redirectError(new File(executionDirectory, "error.log"));
                processBuilder.redirectOutput(new File(executionDirectory, "output.log"));

                process = processBuilder.start();

                // Blocks this pool thread until the process exits. Exit code 0 only updates the
                // metrics; any other code also marks the execution FAILED and notifies the
                // callback.
                if (process.waitFor() == 0) {
                    LOG.info("Graceful external service stop of {}, {}, {}", artifactId, taskExecutionId,
                            executionDirectory);
                    metricsHandler.serviceStopped(stateHandler.getState(taskExecutionId));
                } else { // external stop
                    LOG.error("Ungraceful external service stop of {}, {}, {}", artifactId, taskExecutionId,
                            executionDirectory);
                    metricsHandler.serviceStopped(stateHandler.getState(taskExecutionId));
                    stateHandler.setErrorAndUpdateProcessStatus(taskExecutionId, ExecutionState.FAILED, "Microservice has been stopped ungracefully from Remote Engine (external stop, port already used, etc...). Please check logs.", null, callback, true);
                }
            } catch (InterruptedException ie) { // internal stop
                // Reached when stop cancels the Future or shutdownNow interrupts the pool. The
                // process is killed and marked inactive only if it is still alive.
                LOG.info("Graceful internal service stop of {}, {}, {}", artifactId, taskExecutionId, executionDirectory);
                if (process != null && process.isAlive()) {
                    killProcess(process, runAsUser);
                    LOG.debug("Internal destroy of {}, {} effective", artifactId, taskExecutionId);
                    stateHandler.setToInactiveState(taskExecutionId, null);
                }
                metricsHandler.serviceStopped(stateHandler.getState(taskExecutionId));
            }
            // Returns true on both the exit path and the interrupt path.
            return true;
        };

        return executorService.submit(callableTask);
    }

    /**
     * Under a run-as user on non-Windows systems, the whole process tree is killed by pid through
     * the helper, since destroyForcibly acts only on the started process. destroyForcibly still
     * runs in every case.
     */
    private void killProcess(Process process, String runAsUser) {
        if (!EnvironmentUtils.isWindowsSystem() && null != runAsUser) {
            long pid = ProcessHelperUtils.getPid(process);
            // A negative pid means the id could not be obtained; the tree kill is skipped, but the
            // process itself is still destroyed below.
            if (pid < 0) {
                LOG.error("invalid process id while killing job process");
            } else {
                ProcessHelperUtils.killProcessTree(runAsUser, pid, false, configurationHandler.extractSudoMode());
            }
        }

        process.destroyForcibly();
    }

    // ***************************************************************
    // ** Manage Ports
    // ***************************************************************
    public Integer getNextAvailablePort(final String overridePort) throws DSRunnerException {
        // Throws a defect when the range is empty, that is, when the feature is disabled.
        LOG.debug("getNextAvailablePort");

        if (CollectionUtils.isEmpty(portsRange)) {
            throw new DSRunnerDefectiveException("Microservices feature is disabled");
        }

        // Ports in use come from every state the handler holds, including states loaded from
        // metadata; states without a port are ignored.
        List<Integer> portsUsed = stateHandler.getAllStates().stream()
                .map(AbstractDeploymentInfo::getDeploymentMetadata).map(DeploymentMetadata::getHttpPort)
                .filter(Objects::nonNull).sorted().collect(toList());

        // Example: with range [8000-8002] and 8000 in use, the available ports are [8001, 8002].
        // No override gives 8001 and "8002" gives 8002. "8000" raises a recoverable "already used"
        // error, "9000" a defect for being out of range, and "abc" a "not numeric" defect.
        List<Integer> portsAvailable = ListUtils.removeAll(portsRange, portsUsed);
        if (StringUtils.isNotBlank(overridePort)) {
            try {
                Integer fixedPort = Integer.valueOf(overridePort);
                // The "all used" check comes before the range check, so an out-of-range override
                // made when every port is taken is reported as recoverable.
                if (portsAvailable.isEmpty()) {
                    throw new DSRunnerRecoverableException("All ports in range [{} - {}] have been used",
                            portsRange.get(0), portsRange.get(portsRange.size() - 1));
                }
                // The bounds are the first and last list elements, which relies on the range being
                // ascending as the constructor builds it.
                if (fixedPort < portsRange.get(0) || fixedPort > portsRange.get(portsRange.size() - 1) ) {
                    throw new DSRunnerDefectiveException("Port {} is not in range [{} - {}]",
                            fixedPort, portsRange.get(0), portsRange.get(portsRange.size() - 1));
                }
                return portsAvailable.stream().filter(it -> it.equals(fixedPort)).findFirst()
                        .orElseThrow(() -> new DSRunnerRecoverableException(
                                "Port {} in range [{} - {}] is already used. Available port(s) [{}]",
                                fixedPort, portsRange.get(0), portsRange.get(portsRange.size() - 1),
                                portsAvailable.stream().map(String::valueOf).collect(Collectors.joining(", "))));
            } catch (NumberFormatException nfe) {
                // Only Integer.valueOf can throw this; the DSRunner exceptions above pass through
                // the catch.
                throw new DSRunnerDefectiveException("Port {} is not numeric", overridePort);
            }
        } else {
            return portsAvailable.stream().findFirst()
                    .orElseThrow(() -> new DSRunnerRecoverableException("All ports in range [{} - {}] have been used",
                            portsRange.get(0), portsRange.get(portsRange.size() - 1)));
        }
    }

    protected boolean isRecoveryDone() {
        try {
            // Blocks with no timeout until recovery releases the latch. An interrupt is only
            // logged, and true is returned in every case.
            recoveryCountDown.await();
        } catch (Exception e) { // NOSONAR
            LOG.error("[ESB] Microservice Global Recovery took too much time", e);
        }

        return true;
    }

    protected boolean isEnabled() {
        return this.enabled;
    }

    protected List<Integer> getPortsRange() {
        // Returns the live list, not a copy, so callers share it with getNextAvailablePort.
        return this.portsRange;
    }

    // ***************************************************************
    // ** Getter/Setter
    // ***************************************************************
    public void setStateHandler(StateHandler stateHandler) {
        // start, stop and recovery use each injected handler without a null check, except
        // logHandler.
        this.stateHandler = stateHandler;
    }

    public void setConfigurationHandler(ConfigurationHandler configurationHandler) {
        this.configurationHandler = configurationHandler;
    }

    public void setFileHandler(FileHandler fileHandler) {
        this.fileHandler = fileHandler;
    }

    public void setMetricsHandler(MetricsHandler metricsHandler) {
        this.metricsHandler = metricsHandler;
    }

    public void setLogHandler(LogHandler logHandler) {
        this.logHandler = logHandler;
    }

    protected void setRecoveryExecute(boolean recoveryExecute) {
        this.recoveryExecute = recoveryExecute;
    }

    /**
     * setEnabled and setPortsRange bypass the constructor's derivation; init sizes the pool from
     * portsRange, so the two values must agree.
     */
    protected void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    protected void setPortsRange(List<Integer> portsRange) {
        this.portsRange = portsRange;
    }

    protected ExecutorService getRecoveryService() {
        // Null unless init scheduled a recovery pass.
        return recoveryService;
    }

}
