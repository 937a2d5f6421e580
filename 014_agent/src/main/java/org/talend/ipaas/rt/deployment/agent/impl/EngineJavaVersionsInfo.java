/*
 * Records which Java runtime runs the engine itself and, outside unified engine mode, which
 * runtimes run jobs and microservices, then copies these into deploy and statistics payloads.
 * start hands init to a new thread. init reads the engine's own system properties directly. For
 * each of the two task runtimes it looks up an executable in ConfigurationAdmin, runs it with a
 * helper jar and parses the prefixed property lines it prints. The three JavaInfo fields are the
 * state shared between that thread and the populate methods, so a populate call made before init
 * has set a field, or after a lookup fails, passes null on.
 */
package org.talend.ipaas.rt.deployment.agent.impl;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.cxf.common.util.StringUtils;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.engine.EngineInstanceInfo;
import org.talend.ipaas.engine.FlowDeployInfo;
import org.talend.ipaas.engine.info.JVMInfo;
import org.talend.ipaas.rt.common.model.ContainerStatisticsInfo;
import org.talend.ipaas.rt.common.model.JavaInfo;

public class EngineJavaVersionsInfo {

    private static final Logger LOG = LoggerFactory.getLogger(EngineJavaVersionsInfo.class);

    private static final String JOBSERVER_PID = "org.talend.remote.jobserver.server";
    private static final String JOBSERVER_JOB_LAUNCHER_PATH = "org.talend.remote.jobserver.commons.config.JobServerConfiguration.JOB_LAUNCHER_PATH";
    private static final String DS_RUNNER_PID = "org.talend.ipaas.rt.dsrunner";
    private static final String DS_RUNNER_JRE_PATH = "ms.custom.jre.path";

    /**
     * Built once at class load from the karaf.home system property, so the helper jar is expected
     * under that home's lib/tmc folder.
     */
    private static final String JVM_INFO_LIBRARY_PATH = String.format("%s/lib/tmc/jvm-info.jar", System.getProperty("karaf.home"));
    /**
     * The check ignores case, so any os.name containing "win" selects java.exe; a missing os.name
     * falls back to "unknown" and selects java.
     */
    private static final String JAVA_EXECUTABLE_FILE_NAME = System.getProperty("os.name", "unknown").toLowerCase().contains("win")
            ? "java.exe"
            : "java";

    /**
     * Only output lines starting with this prefix are treated as properties; everything else the
     * helper prints is ignored.
     */
    private static final String PREFIX_JAVA_INFO_LINE = "tmc.engine.task.execution.";

    protected JavaInfo engineJavaInfo;
    /**
     * These two stay null in unified engine mode, until init assigns them, or when their lookup
     * fails.
     */
    protected JavaInfo jobJavaInfo;
    protected JavaInfo esbJavaInfo;

    private ConfigurationAdmin configurationAdmin;

    public void setConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
        this.configurationAdmin = configurationAdmin;
    }

    /**
     * Runs on the thread created by start, so the child-process launches below do not block the
     * caller.
     */
    void init() {
        LOG.info("engine JVM info: {}", JVMInfo.collectJavaSystemProperty().entrySet());

        engineJavaInfo = buildJavaInfo(System.getProperties());

        // In unified engine mode no separate job or microservice runtime is probed.
        if (!EngineInstanceInfo.UNIFIED_ENGINE) {
            jobJavaInfo = determineJavaInfo(JOBSERVER_PID, JOBSERVER_JOB_LAUNCHER_PATH, false);
            esbJavaInfo = determineJavaInfo(DS_RUNNER_PID, DS_RUNNER_JRE_PATH, true);
        }
    }

    public void start() {
        new Thread(this::init).start();
    }

    /**
     * ESB flows get the microservice runtime and every other flow gets the job runtime; either may
     * be null.
     */
    public void populateJavaVersionsInfo(FlowDeployInfo flowDeployInfo) {
        flowDeployInfo.setJavaInfo(flowDeployInfo.isESB() ? esbJavaInfo : jobJavaInfo);
    }

    public void populateJavaVersionInfo(ContainerStatisticsInfo containerStatisticsInfo) {
        containerStatisticsInfo.setJavaInfo(engineJavaInfo);
        containerStatisticsInfo.setJavaInfoJobs(jobJavaInfo);
        containerStatisticsInfo.setJavaInfoMicroservices(esbJavaInfo);
    }

    /**
     * The job server property names the java executable itself, while the microservice property
     * names a JRE folder, which isESB tells resolveJavaExecutablePath to extend with the
     * executable name. Any exception, from the configuration lookup through the process launch, is
     * logged and yields null instead of propagating.
     */
    private JavaInfo determineJavaInfo(String configPid, String propertyName, boolean isESB) {
        try {
            String javaExecutablePath = getConfigurationAdminProperty(configPid, propertyName);

            // With no configured path the bare file name is used, leaving the operating system's
            // search path to locate it.
            javaExecutablePath = StringUtils.isEmpty(javaExecutablePath)
                    ? JAVA_EXECUTABLE_FILE_NAME
                    : resolveJavaExecutablePath(javaExecutablePath, isESB);

            return retrieveJavaInfo(runProcessCommand(buildJavaVersionCommand(javaExecutablePath)),
                    isESB ? "microservice" : "job");
        } catch (Exception e) {
            LOG.warn("Unable to determine java version info for property '{}'", propertyName, e);
            return null;
        }
    }

    String[] buildJavaVersionCommand(String javaExecutablePath) {
        return new String[] { javaExecutablePath, "-jar", JVM_INFO_LIBRARY_PATH };
    }

    private String getConfigurationAdminProperty(String configPid, String propertyName) throws IOException {
        Configuration configuration = configurationAdmin.getConfiguration(configPid, null);
        // A configuration with no properties, or without the key, gives null, which the caller
        // treats like an empty value.
        if (null != configuration.getProperties() && null != configuration.getProperties().get(propertyName)) {
            return configuration.getProperties().get(propertyName).toString();
        }
        return null;
    }

    private String resolveJavaExecutablePath(String javaPath, boolean isESB) {
        Path javaExecutablePath = Paths.get(javaPath);
        // Example: a microservice path /opt/jre becomes /opt/jre/java on a non-Windows host.
        if (isESB) {
            javaExecutablePath = javaExecutablePath.resolve(JAVA_EXECUTABLE_FILE_NAME);
        }
        File javaExecutableFile = javaExecutablePath.toFile();
        // A missing or non-regular file is only logged; the path is still returned and the launch
        // attempt decides whether it fails.
        if (!javaExecutableFile.exists() || !javaExecutableFile.isFile()) {
            LOG.warn("java executable configured for {} does not exist or not a file - {}",
                    isESB ? "microservices" : "jobs", javaExecutablePath);
        }
        return javaExecutablePath.toString();
    }

    private List<String> runProcessCommand(String... command) throws IOException {
        // Error output is merged into standard output so the helper's lines and any JVM error text
        // are read from one stream; reading ends when the process closes that stream.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            return bufferedReader.lines().collect(Collectors.toList());
        }
    }

    private JavaInfo retrieveJavaInfo(List<String> javaInfoCommandOutput, String taskType) {
        // Example: the line "tmc.engine.task.execution.java.version=11" becomes "java.version=11",
        // while lines without the prefix are dropped.
        List<String> javaInfoLines = javaInfoCommandOutput.stream()
                .filter(line -> line.startsWith(PREFIX_JAVA_INFO_LINE))
                .map(line -> line.substring(PREFIX_JAVA_INFO_LINE.length()))
                .collect(Collectors.toList());
        LOG.info("{} execution JVM info: {}", taskType, javaInfoLines);
        Properties javaProperties = new Properties();
        // Joining with newlines lets Properties parse the stripped lines as key=value entries; a
        // load failure gives null.
        try (StringReader reader = new StringReader(String.join("\n", javaInfoLines))) {
            javaProperties.load(reader);
        } catch (Exception e) {
            LOG.error("failed to load java info properties for task {} execution", taskType, e);
            return null;
        }
        return buildJavaInfo(javaProperties);
    }

    /**
     * Any key absent from the properties leaves the matching JavaInfo field null.
     */
    private JavaInfo buildJavaInfo(Properties javaProperties) {
        return new JavaInfo(javaProperties.getProperty("java.version"),
                javaProperties.getProperty("java.vendor"),
                javaProperties.getProperty("java.vm.name"));
    }
}
