/*
 * Stand-in for the job server's commons library (org.talend.remote.jobserver.commons), which is not
 * served. The job server itself is a separate program that the engine reaches over sockets; here its
 * work is done in the engine's JVM, on the files of ${karaf.base}/TalendJobServersFiles (the
 * temporary folder when karaf.base is unset):
 * - archiveJobs/<job>.zip: the archive JobSenderClient received;
 * - repository/<job>/: the archive unpacked by a deployment; a job is deployed when this folder
 *   exists, also after a restart;
 * - jobexecutions/logs/<execution>/output.log: the standard and error output of an execution.
 * A job archive holds a launcher <name>_run.sh (<name>_run.bat on Windows) at most one folder deep,
 * which runs the job's java with the arguments it is given. An execution runs that launcher with the
 * JVM arguments in JDK_JAVA_OPTIONS (the java launcher adds them before its own), the engine's Java
 * first on the PATH, the start parameters as --name=value and each context parameter as
 * --context_param name=value.
 */
package org.talend.remote.jobserver.commons;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.remote.commons.exception.ClientServerException;
import org.talend.remote.jobserver.commons.job.Job;
import org.talend.remote.jobserver.commons.job.JobOutputManager;
import org.talend.remote.jobserver.commons.message.PROCESSING_STATUS;
import org.talend.remote.jobserver.commons.utils.EnvironmentUtils;

public class JobsManager {

    private static final Logger LOG = LoggerFactory.getLogger(JobsManager.class);

    private final Map<String, PROCESSING_STATUS> deployments = new ConcurrentHashMap<>();

    private final Map<String, Job> jobs = new ConcurrentHashMap<>();

    private final Map<String, IJobExecution> executions = new ConcurrentHashMap<>();

    public static Path getArchive(String jobId) {
        return directory("archiveJobs").resolve(jobId + ".zip");
    }

    private static Path directory(String name) {
        return Paths.get(System.getProperty("karaf.base", System.getProperty("java.io.tmpdir")), "TalendJobServersFiles", name);
    }

    public IJobExecution getJobExecution(String executionId) {
        return executions.get(executionId);
    }

    /**
     * The deployed job, or null.
     */
    public Job getJob(String jobId) {
        return getDeploymentStatus(jobId) == PROCESSING_STATUS.ENDED
                ? jobs.computeIfAbsent(jobId, id -> new Job(id, directory("repository").resolve(id)))
                : null;
    }

    public IJobExecution createJobExecution(Job job, String executionId) {
        return executions.computeIfAbsent(executionId, id -> new JobExecution(id, job,
                new JobOutputManager(directory("jobexecutions/logs").resolve(id).resolve("output.log"))));
    }

    public PROCESSING_STATUS getDeploymentStatus(String jobId) {
        return deployments.getOrDefault(jobId,
                Files.isDirectory(directory("repository").resolve(jobId)) ? PROCESSING_STATUS.ENDED : PROCESSING_STATUS.NONE);
    }

    /**
     * Unpacks the received archive of the job, replacing an earlier deployment.
     */
    public void deploy(String jobId) throws ClientServerException {
        Path archive = getArchive(jobId);
        if (!Files.isRegularFile(archive)) {
            throw new ClientServerException("no archive received for job " + jobId);
        }
        Path target = directory("repository").resolve(jobId);
        deployments.put(jobId, PROCESSING_STATUS.RUNNING);
        jobs.remove(jobId);
        try {
            delete(target);
            try (ZipFile zip = new ZipFile(archive.toFile())) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    Path file = target.resolve(entry.getName()).normalize();
                    if (!file.startsWith(target)) {
                        throw new IOException("archive entry outside the job folder: " + entry.getName());
                    }
                    if (!entry.isDirectory()) {
                        Files.createDirectories(file.getParent());
                        try (InputStream in = zip.getInputStream(entry)) {
                            Files.copy(in, file);
                        }
                    }
                }
            }
            deployments.put(jobId, PROCESSING_STATUS.ENDED);
        } catch (IOException e) {
            LOG.error("failed to deploy job {} from {}", jobId, archive, e);
            deployments.put(jobId, PROCESSING_STATUS.FAILED);
        }
    }

    /**
     * Starts the job's launcher; a launcher that cannot be found or started leaves the execution
     * UNABLE_TO_RUN, with the reason in its output.
     */
    public String start(String jobId, String executionId, List<String> jvmArgs, Map<String, String> startParameters,
            Map<String, String> contextParameters) throws ClientServerException {
        Job job = getJob(jobId);
        if (null == job) {
            throw new ClientServerException("job " + jobId + " is not deployed");
        }
        if (executions.containsKey(executionId)) {
            throw new ClientServerException("Job execution already running: " + executionId);
        }
        JobExecution execution = (JobExecution) createJobExecution(job, executionId);
        Path output = execution.getJobOutputManager().getOutput();
        try {
            Files.createDirectories(output.getParent());
            Path launcher = findLauncher(job.getDirectory());
            List<String> command = new ArrayList<>(EnvironmentUtils.isWindowsSystem()
                    ? List.of("cmd", "/c", launcher.toString()) : List.of("sh", launcher.toString()));
            startParameters.forEach((name, value) -> command.add("--" + name + "=" + value));
            contextParameters.forEach((name, value) -> {
                command.add("--context_param");
                command.add(name + "=" + value);
            });
            ProcessBuilder builder = new ProcessBuilder(command).directory(launcher.getParent().toFile())
                    .redirectErrorStream(true).redirectOutput(output.toFile());
            builder.environment().put("JDK_JAVA_OPTIONS",
                    jvmArgs.stream().map(arg -> arg.matches(".*\\s.*") ? '"' + arg + '"' : arg).collect(Collectors.joining(" ")));
            builder.environment().merge("PATH", Paths.get(System.getProperty("java.home"), "bin").toString(),
                    (path, javaBin) -> javaBin + File.pathSeparator + path);
            execution.setProcess(builder.start());
            execution.setJobState(JOB_EXECUTION_STATE.RUNNING);
        } catch (IOException e) {
            LOG.error("job {} execution {} is unable to run", jobId, executionId, e);
            try {
                Files.writeString(output, e.toString());
            } catch (IOException writeFailure) {
                e.addSuppressed(writeFailure);
            }
            execution.setJobState(JOB_EXECUTION_STATE.UNABLE_TO_RUN);
        }
        return executionId;
    }

    public JOB_EXECUTION_STATE getJobExecutionState(IJobExecution jobExecution) {
        JobExecution execution = (JobExecution) jobExecution;
        Process process = execution.getProcess();
        if (null != process && !process.isAlive()) {
            JOB_EXECUTION_STATE state = execution.getJobState();
            execution.setJobState(state == JOB_EXECUTION_STATE.KILLING || state == JOB_EXECUTION_STATE.KILLED
                    ? JOB_EXECUTION_STATE.KILLED
                    : process.exitValue() == 0 ? JOB_EXECUTION_STATE.ENDED : JOB_EXECUTION_STATE.ENDED_WITH_ERROR);
        }
        return execution.getJobState();
    }

    /**
     * The exit code of the execution's process, or null while it runs or when it never started.
     */
    public Integer getExitCode(IJobExecution jobExecution) {
        Process process = ((JobExecution) jobExecution).getProcess();
        return null == process || process.isAlive() ? null : process.exitValue();
    }

    /**
     * Kills the process of the execution and the processes it started, and waits for its end.
     */
    public void kill(IJobExecution jobExecution, long timeoutMillis) throws InterruptedException {
        JobExecution execution = (JobExecution) jobExecution;
        Process process = execution.getProcess();
        if (null != process && process.isAlive()) {
            execution.setJobState(JOB_EXECUTION_STATE.KILLING);
            List<ProcessHandle> children = process.descendants().collect(Collectors.toList());
            process.destroyForcibly();
            children.forEach(ProcessHandle::destroyForcibly);
            process.waitFor(timeoutMillis, TimeUnit.MILLISECONDS);
        }
    }

    private static Path findLauncher(Path jobDirectory) throws IOException {
        String suffix = EnvironmentUtils.isWindowsSystem() ? "_run.bat" : "_run.sh";
        try (Stream<Path> files = Files.walk(jobDirectory, 2)) {
            return files.filter(file -> file.getFileName().toString().endsWith(suffix)).sorted().findFirst()
                    .orElseThrow(() -> new IOException("no job launcher *" + suffix + " in " + jobDirectory));
        }
    }

    private static void delete(Path folder) throws IOException {
        if (Files.exists(folder)) {
            try (Stream<Path> files = Files.walk(folder)) {
                for (Path file : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                    Files.delete(file);
                }
            }
        }
    }
}
