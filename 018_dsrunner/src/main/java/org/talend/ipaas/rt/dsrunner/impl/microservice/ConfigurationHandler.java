package org.talend.ipaas.rt.dsrunner.impl.microservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.configuration2.CompositeConfiguration;
import org.apache.commons.configuration2.EnvironmentConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.engine.FlowDeployInfo;
import org.talend.ipaas.model.metadata.artifact.ArtifactType;
import org.talend.ipaas.model.metadata.artifact.JobType;
import org.talend.ipaas.rt.dsrunner.common.exception.DSRunnerDefectiveException;
import org.talend.ipaas.rt.dsrunner.common.exception.DSRunnerException;
import org.talend.ipaas.rt.dsrunner.common.exception.DSRunnerRecoverableException;
import org.talend.ipaas.rt.dsrunner.internal.MicroserviceConfigHolder;
import org.talend.remote.jobserver.commons.utils.EnvironmentUtils;
import org.talend.remote.jobserver.commons.utils.RunAsUserUtils;

public class ConfigurationHandler {

    protected static final String SPRING_CONFIG_LOCATION = "--spring.config.(?:additional-)?location";

    static final String SERVER_PORT_KEY = "server.port";

    static final String SPACE_SURROUNDER = "\"";

    static final String CAMEL_SPRINGBOOT_NAME = "-Dcamel.springboot.name";

    static final String METRIC_PATH = "metric_path";

    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationHandler.class);

    /** Environment variable pattern. */
    private static final Pattern ENV_VAR_PATTERN = Pattern.compile("\\$\\{([^:}]*)(\\:\\#\\{([^}]*)\\})?\\}");

    /** Jre path pattern. */
    private static final Pattern JRE_PATH_PATTERN = Pattern.compile("(\n?)([^\n]*)(java)( )");

    /** Server port pattern. */
    private static final Pattern SERVER_PORT_PATTERN = Pattern.compile("(?m)^[\t ]*#?[\t ]*(" + SERVER_PORT_KEY + "[\t ]*=[\t ]*)([^\r\n]*)");

    /** Line separator pattern. */
    private static final Pattern LINE_SEPARATOR_PATTERN = Pattern.compile("\r?\n");

    /** Pattern of the execution lines in execution files. */
    private static final Pattern EXECUTION_LINE_PATTERN = Pattern.compile(".*java.+-jar.+");

    /** Unusable commands pattern: path, parametrized commands, sh's options... */
    private static final Pattern UNUSABLE_COMMANDS_PATTERN = Pattern.compile("%~dp0[/]?|%[*]|[$]ROOT_PATH[/]?|\"[$]@\"");

    private static final String JVM_PARAMS_REGEX = "(java\"?)( )?(.*)( -jar )";

    private static final Pattern JVM_PARAMS_PATTERN = Pattern.compile(JVM_PARAMS_REGEX);

    /** Log4j2 file's line pattern. */
    private static final Pattern LOG4J2_PATTERN = Pattern.compile("(-jar .*\\.jar)(.*?)(\"?" + SPRING_CONFIG_LOCATION + "=)");

    /** Pattern of the application properties's location. */
    private static final Pattern APPLICATION_PROPERTIES_PATTERN = Pattern.compile("\"?(" + SPRING_CONFIG_LOCATION + "=)([^/]*)([^,]+),([^,\" ]+)\"?");

    /** Pattern of the context parameter. */
    private static final Pattern ENVIRONMENT_CONTEXT_PATTERN = Pattern.compile("(" + SPRING_CONFIG_LOCATION + "=)([^,]+),(.*?)([^/]+?)(\\.properties)");

    /**
     * This extends the environment-context pattern. Group 6 takes any further comma-separated
     * locations, and group 7 takes an optional closing quote, so the replacement can rebuild the
     * argument with a new trailing entry.
     */
    private static final Pattern OVERRIDE_PROPERTIES_PATTERN = Pattern.compile(ENVIRONMENT_CONTEXT_PATTERN + "(,[^\" ]+)?(\"?)");

    /** Pattern of the commands in a line. */
    private static final Pattern SPLIT_COMMANDS_PATTERN = Pattern.compile("\"([^\"]+)\"|([^\"| ][^ ]+)[ ]");

    /** Environment variable reference pattern (Windows and Unix forms). */
    private static final Pattern ENVIRONMENT_VAR_PATTERN = Pattern.compile("%(\\w+)%|[$][{](\\w+)[}]|[$](\\w+)");

    private MicroserviceConfigHolder config;

    private FileHandler fileHandler;

    /**
     * Configure microservice artifact processing.
     *
     * @param artifact artifact to process with configuration information
     * @param taskExecutionId task execution unique identifier
     * @param port the server port to configure
     * @param environmentContextId the environment context id to configure
     * @param overrideContextParameters the map of the context parameters to override
     * @throws DSRunnerException an error occurred during the artifact processing
     */
    void configureMicroserviceFiles(FlowDeployInfo artifact, String taskExecutionId, Integer port, String environmentContextId,
            Map<String, String> overrideContextParameters) throws DSRunnerException {
        // Run-as-user validation comes first, so a rejected user leaves the execution files
        // untouched.
        validateRunAsUser(artifact);
        // The files must be configured before the context step, because the context step re-reads
        // the spring.config location rewritten here.
        configureExecutionFiles(artifact, taskExecutionId);
        configureExecutionContext(artifact, taskExecutionId, port, environmentContextId, overrideContextParameters);
    }

    /**
     * Configure execution's artifact's files
     *
     * @param artifact
     * @param taskExecutionId
     * @throws DSRunnerException
     */
    void configureExecutionFiles(FlowDeployInfo artifact, String taskExecutionId) throws DSRunnerException {
        LOG.debug("configureExecutionFiles {}", taskExecutionId);
        String artifactId = artifact.getArtifactId();

        // The custom application.properties file is copied before the loop. The loop rewrites each
        // execution file to point at "/config/<name>", and that path must already exist in the
        // configuration directory.
        copyCustomApplicationPropertiesLocation(taskExecutionId, artifactId);
        Path log4j2Path = getLog4j2Path(taskExecutionId, artifactId);
        Collection<File> executionFiles = fileHandler.getExecutionFiles(taskExecutionId, artifactId);
        String jvmCmdParamsStr = getJvmParametersString(artifact.getJvmArgs());
        for (File executionFile : executionFiles) {
            configureJREPath(executionFile);
            configureCustomJVMParams(executionFile, jvmCmdParamsStr);
            configureCustomApplicationPropertiesLocation(executionFile);
            configureLog4j2File(executionFile, log4j2Path);
        }
    }

    /**
     * Configure execution's context
     *
     * @param artifact
     * @param taskExecutionId
     * @param port
     * @param environmentContextId
     * @param overrideContextParameters
     */
    void configureExecutionContext(FlowDeployInfo artifact, String taskExecutionId, Integer port, String environmentContextId, Map<String, String> overrideContextParameters)
            throws DSRunnerException {
        LOG.debug("configureExecutionContext {}", taskExecutionId);

        // deal with server port :
        String artifactId = artifact.getArtifactId();
        // The port is written before any override or environment handling. Every path below reads
        // execution files that must already hold a spring.config location.
        configureServerPort(taskExecutionId, artifactId, port);

        // extract override and update overrideContextParameters
        Map<String, String> nonNullOverrideContextParameters = new HashMap<>();
        if (overrideContextParameters != null) {
            nonNullOverrideContextParameters.putAll(overrideContextParameters);
        }

        // update env context in overrideContextParameters if environmentContextId is passed to the deploy command
        String environmentContextIdForContextValue = nonNullOverrideContextParameters.getOrDefault("context", environmentContextId);
        String configuredEnvironment = configureEnvironmentPropertiesLocation(taskExecutionId, artifactId, environmentContextId);
        // A null id, a blank id, or an id with no context file all fall back to the environment
        // already written in the first execution file. The fallback name becomes the "context"
        // override value, even if the caller supplied a different "context".
        if (environmentContextId == null || !environmentContextId.equals(configuredEnvironment)) {
            LOG.warn("[ESB] Environment {} doesn't match any model environment {}. Falling back to {}",
                    environmentContextId, fileHandler.getContextNames(taskExecutionId, artifactId), configuredEnvironment);
            environmentContextIdForContextValue = configuredEnvironment;
        }
        nonNullOverrideContextParameters.put("context", environmentContextIdForContextValue);

        /*
         * If context values matches with the values provided by pipeline, override the existing ones define in the
         * environment context
         */
        configureOverrideContextParameters(taskExecutionId, artifactId, nonNullOverrideContextParameters);

        // The metric path is read with the original environmentContextId. If that context file is
        // missing, the default context file is used instead, with overrides applied on top.
        configureCamelSpringboot(taskExecutionId, artifactId, extractMetricPath(taskExecutionId, artifactId, environmentContextId, nonNullOverrideContextParameters), artifact.getArtifactType(), artifact.getJobType());

    }

    /**
     * Process JRE path.
     *
     * @param executionFile file executing the artifact
     * @throws DSRunnerException error occurred during the artifact processing
     */
    private void configureJREPath(File executionFile) throws DSRunnerException {
        try {
            if (StringUtils.isNotBlank(config.getCustomJrePath())) {

                String customJrePath = config.getCustomJrePath();
                // A trailing '/' is ensured, so that "java" can be appended directly to form
                // "<jre>/java".
                customJrePath = customJrePath.endsWith("/") ? customJrePath : customJrePath + "/";

                String surroundingQuote = customJrePath.contains(" ") ? "\"" : "";

                String updated = FileUtils.readFileToString(executionFile, FileHandler.FILE_ENCODING)
                        .replaceAll(JRE_PATH_PATTERN.pattern(),
                                "$1" + surroundingQuote + Matcher.quoteReplacement(customJrePath) + "$3" + surroundingQuote + "$4");
                FileUtils.writeStringToFile(executionFile, updated, FileHandler.FILE_ENCODING);
            }
        } catch (Exception e) {
            throw new DSRunnerDefectiveException("Can't configure JRE Path in execution file {}", executionFile, e);
        }
    }

    /**
     * Add custom JVM parameters (including ones configured in API request and ones passed via env in config).
     *
     * @param executionFile file executing the artifact
     * @param jvmCmdParamsStr JVM parameters of the artifact as a single string
     * @throws DSRunnerException error occurred during the artifact processing
     */
    protected void configureCustomJVMParams(File executionFile, String jvmCmdParamsStr) throws DSRunnerException {
        try {
            String cmdParamsStr = config.getCustomJvmParams();
            if (StringUtils.isNotBlank(cmdParamsStr) || StringUtils.isNotBlank(jvmCmdParamsStr)) {
                String original = FileUtils.readFileToString(executionFile, FileHandler.FILE_ENCODING);
                Matcher m = JVM_PARAMS_PATTERN.matcher(original);
                if (m.find()) {
                    String currentJvmParams = m.group(3).trim();
                    String resultJvmParams = currentJvmParams;
                    // Parameters from the configuration are appended before those from the
                    // artifact, so the artifact's parameters come last on the command line.
                    resultJvmParams = patchJvmParameters(resultJvmParams, cmdParamsStr);
                    resultJvmParams = patchJvmParameters(resultJvmParams, jvmCmdParamsStr);
                    // Parameters are only ever appended, so an unchanged length means nothing was
                    // added and the file is left as it was. The replaceAll also affects every
                    // "java ... -jar" span, not just the first match.
                    if (currentJvmParams.length() != resultJvmParams.length()) {
                        String updated = original.replaceAll(JVM_PARAMS_REGEX, "$1 " + Matcher.quoteReplacement(resultJvmParams.trim()) + "$4");
                        FileUtils.writeStringToFile(executionFile, updated, FileHandler.FILE_ENCODING);
                    }
                }
            }
        } catch (Exception e) {
            throw new DSRunnerDefectiveException("Can't configure JVM params in execution file {}", executionFile, e);
        }
    }

    private String patchJvmParameters(String originalJvmParams, String extraJvmParams) {
        // This is a plain substring check. An extra block that is already present anywhere in the
        // string is skipped, which keeps repeated configuration from duplicating parameters.
        if (StringUtils.isNotBlank(extraJvmParams) && !originalJvmParams.contains(extraJvmParams.trim())) {
            originalJvmParams += " " + extraJvmParams.trim();
        }
        return originalJvmParams;
    }

    /**
     * Configure execution's Camel Springboot
     *
     * @param taskExecutionId
     * @param artifactId
     * @param camelName
     * @throws DSRunnerException
     */
    protected void configureCamelSpringboot(String taskExecutionId, String artifactId, String camelName,
            ArtifactType artifactType, JobType jobType) throws DSRunnerException {

        // Only microservice routes with a non-blank name are touched. Because the metric path is
        // whitespace-stripped, a path made only of whitespace becomes empty and leads to an early
        // return here.
        if (!ArtifactType.MICROSERVICE.equals(artifactType) || !JobType.ROUTE.equals(jobType)
                || StringUtils.isBlank(camelName)) {
            // not a route, no configuration needed
            return;
        }

        // All file must be configured
        Collection<File> executionFiles = fileHandler.getExecutionFiles(taskExecutionId, artifactId);
        for (File executionFile : executionFiles) {
            configureCamelSpringboot(executionFile, camelName);
        }
    }

    /**
     * Add Camel Springboot.
     *
     * @param executionFile file executing the artifact
     * @param camelName camelName to configure
     * @throws DSRunnerException error occurred during the artifact processing
     */
    private void configureCamelSpringboot(File executionFile, String camelName) throws DSRunnerException {
        try {
            String updated = FileUtils.readFileToString(executionFile, FileHandler.FILE_ENCODING)
                    .replaceAll("(java\"? )(.*?)( " + CAMEL_SPRINGBOOT_NAME + "=.*)?( -jar)",
                            "$1$2 " + CAMEL_SPRINGBOOT_NAME + "=" + camelName + "$4");
            FileUtils.writeStringToFile(executionFile, updated, FileHandler.FILE_ENCODING);
        } catch (Exception e) {
            throw new DSRunnerDefectiveException("Can't configure Camel Context in execution file {}", executionFile, e);
        }
    }

    /**
     * Copy custom application.properties configured file into execution target
     *
     * @param taskExecutionId target execution Id
     * @param artifactId target artifact Id
     * @throws DSRunnerException DSRunner exception
     */
    private void copyCustomApplicationPropertiesLocation(String taskExecutionId, String artifactId) throws DSRunnerException {
        try {
            if (StringUtils.isNotBlank(config.getCustomApplicationPropertiesLocation())) {
                FileUtils.copyFileToDirectory(new File(config.getCustomApplicationPropertiesLocation()), fileHandler.getConfigurationDirectory(taskExecutionId, artifactId));
            }
        } catch (Exception e) {
            throw new DSRunnerRecoverableException("Can't copy custom application properties file {} into {}", config.getCustomApplicationPropertiesLocation(), fileHandler.getConfigurationDirectory(taskExecutionId, artifactId), e);
        }
    }

    /**
     * Get the JVM cmd params as a single string
     * @param jvmCmdParams JVM cmd params
     * @return JVM cmd params as a single string
     */
    private String getJvmParametersString(Collection<String> jvmCmdParams) {
        StringBuilder sbJvmCmdPrms = new StringBuilder();
        if (jvmCmdParams != null) {
            for (String jvmCmdPrm : jvmCmdParams) {
                if (jvmCmdPrm != null) {
                    sbJvmCmdPrms.append(' ').append(jvmCmdPrm.trim());
                }
            }
        }
        return sbJvmCmdPrms.toString();
    }

    /**
     * Copy the custom log4j2 configuration file if one is configured and return the log4j2 configuration path
     * relative to the execution directory (custom or default).
     * @param taskExecutionId task execution id
     * @param artifactId artifact id
     * @throws DSRunnerException custom log4j2 configuration file could not be copied
     */
    private Path getLog4j2Path(String taskExecutionId, String artifactId) throws DSRunnerException {
        Path executionPath = fileHandler.getExecutionDirectory(taskExecutionId, artifactId).toPath();
        try {
            if (StringUtils.isNotBlank(config.getCustomLog4j2ConfPath())) {
                File confDir = fileHandler.getConfigurationDirectory(taskExecutionId, artifactId);
                FileUtils.copyFileToDirectory(new File(config.getCustomLog4j2ConfPath()), confDir);
                return executionPath.relativize(
                        new File(confDir, FilenameUtils.getName(config.getCustomLog4j2ConfPath())).toPath());
            }
        } catch (Exception e) {
            throw new DSRunnerRecoverableException("Can't copy custom log4j2 configuration file {} into {}",
                    config.getCustomLog4j2ConfPath(),
                    fileHandler.getConfigurationDirectory(taskExecutionId, artifactId), e);
        }
        return executionPath.relativize(fileHandler.getDefaultLog4j2File(taskExecutionId, artifactId).toPath());
    }

    /**
     * Custom the local application.properties file's location in the execution file. Do nothing if no custom location has been configured.
     *
     * @param executionFile file executing the artifact
     * @throws DSRunnerException an error occurred during the artifact processing
     */
    private void configureCustomApplicationPropertiesLocation(File executionFile) throws DSRunnerException {
        try {
            if (StringUtils.isNotBlank(config.getCustomApplicationPropertiesLocation())) {

                String customApplicationProperties = FilenameUtils.getName(config.getCustomApplicationPropertiesLocation());
                String surroundingQuote = customApplicationProperties.contains(" ") ? "\"" : "";

                String updated = FileUtils.readFileToString(executionFile, FileHandler.FILE_ENCODING)
                                          .replaceAll(APPLICATION_PROPERTIES_PATTERN.pattern(),
                                                  surroundingQuote + "$1$2/config/" + customApplicationProperties + ",$4" + surroundingQuote);
                FileUtils.writeStringToFile(executionFile, updated, FileHandler.FILE_ENCODING);
            }
        } catch (Exception e) {
            throw new DSRunnerDefectiveException("Can't configure custom application properties location in execution file {}", executionFile, e);
        }
    }

    /**
     * Add log4j2 path to microservice's file executor
     * @param executionFile file executing the artifact
     * @param log4j2Path log4j2 path, default or custom
     * @throws DSRunnerException error occurred during the artifact processing
     */
    private void configureLog4j2File(File executionFile, Path log4j2Path) throws DSRunnerException {
        try {
            String surroundingQuote = log4j2Path.toString().contains(" ") ? "\"" : StringUtils.EMPTY;
            String updated = FileUtils.readFileToString(executionFile, FileHandler.FILE_ENCODING)
                    .replaceAll(LOG4J2_PATTERN.pattern(),
                            "$1 " + surroundingQuote + "--logging.config="
                                    + FilenameUtils.normalize(log4j2Path.toString(), true) + surroundingQuote
                                    + " $3");
            FileUtils.writeStringToFile(executionFile, updated, FileHandler.FILE_ENCODING);
        } catch (Exception e) {
            throw new DSRunnerDefectiveException(
                    "Can't configure log4j2 configuration file in execution file {}", executionFile, e);
        }
    }

    /**
     * Retrieve the application.properties file's location contained in the execution file.
     *
     * @param executionFile file executing the artifact
     * @return the application properties file's location
     * @throws DSRunnerException an error occurred during the artifact processing
     */
    private File retrieveExecutionApplicationPropertiesLocation(File executionFile) throws DSRunnerException {
        try {
            String executionFileContent = FileUtils.readFileToString(executionFile, FileHandler.FILE_ENCODING);
            Matcher m = APPLICATION_PROPERTIES_PATTERN.matcher(executionFileContent);
            if (m.find()) {
                // Group 2 is the text before the first '/'. When it is only a script placeholder
                // such as %~dp0 or $ROOT_PATH, the path is resolved against the execution file's
                // folder. Otherwise it is used as written.
                if (m.group(2).matches(UNUSABLE_COMMANDS_PATTERN.pattern())) {
                    // Property's path is parametrized
                    return new File(executionFile.getParentFile(), m.group(3));
                } else {
                    // Property's path is a fixed location
                    return new File(m.group(3));
                }
            }
        } catch (Exception e) {
            throw new DSRunnerDefectiveException("Can't retrieve informations from execution file {}", executionFile, e);
        }
        // This is reached when no spring.config location is found. Server port configuration
        // cannot continue without one.
        throw new DSRunnerDefectiveException("No information concerning application properties in execution file {}", executionFile);
    }

    /**
     * Configure the microservice's override file and execution parameters linked to the context's parameters override.
     *
     * @param taskExecutionId
     * @param artifactId
     * @param overrideContextParameters override context parameters map
     * @throws DSRunnerException an error occurred during the artifact processing
     */
    protected void configureOverrideContextParameters(String taskExecutionId, String artifactId, Map<String, String> overrideContextParameters) throws DSRunnerException {
        if (MapUtils.isNotEmpty(overrideContextParameters)) {
            generateOverridePropertiesFile(taskExecutionId, artifactId, overrideContextParameters);
            Collection<File> executionFiles = fileHandler.getExecutionFiles(taskExecutionId, artifactId);
            for (File executionFile : executionFiles) {
                configureOverrideContextParameters(executionFile, taskExecutionId);
            }
        }
    }

    /**
     * Generate the override properties configuration file.
     *
     * @param taskExecutionId task execution unique identifier
     * @param artifactId deployed artifact unique identifier
     * @param overrideContextParameters override context parameters map
     * @throws DSRunnerException an error occurred during the artifact processing
     */
    private void generateOverridePropertiesFile(String taskExecutionId, String artifactId,
            Map<String, String> overrideContextParameters) throws DSRunnerException {
        try {
            final StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> entry : overrideContextParameters.entrySet()) {
                sb.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
            }
            FileUtils.writeStringToFile(fileHandler.getOverridePropertiesFile(taskExecutionId, artifactId),
                    sb.toString(), FileHandler.FILE_ENCODING);
        } catch (Exception e) {
            throw new DSRunnerDefectiveException("Can't generate override file", e);
        }
    }

    /**
     * Process the context's override process.
     *
     * @param executionFile file executing the artifact
     * @param taskExecutionId task execution's identifier
     * @throws DSRunnerException an error occurred during the artifact processing
     */
    private void configureOverrideContextParameters(File executionFile, String taskExecutionId) throws DSRunnerException {
        try {
            String updated = FileUtils.readFileToString(executionFile, FileHandler.FILE_ENCODING)
                    .replaceAll(OVERRIDE_PROPERTIES_PATTERN.pattern(),
                            "$1$2,$3$4$5,$3" + taskExecutionId + "$5$7");
            FileUtils.writeStringToFile(executionFile, updated, FileHandler.FILE_ENCODING);
        } catch (Exception e) {
            throw new DSRunnerDefectiveException("Can't configure override context parameters in execution file {}", executionFile, e);
        }
    }

    /**
     * Process the environment context's configuration.
     *
     * @param taskExecutionId task execution unique identifier
     * @param artifactId deployed artifact unique identifier
     * @param environmentContextId identifier of the environment context
     * @throws DSRunnerException an error occurred during the artifact processing
     */
    protected String configureEnvironmentPropertiesLocation(String taskExecutionId, String artifactId, String environmentContextId) throws DSRunnerException {
        List<File> executionFiles = fileHandler.getExecutionFiles(taskExecutionId, artifactId);
        if (StringUtils.isNotBlank(environmentContextId) && environmentContextFileExists(taskExecutionId, artifactId, environmentContextId)) {
            for (File executionFile : executionFiles) {
                configureEnvironmentPropertiesLocation(executionFile, environmentContextId);
            }
            return environmentContextId;
        }
        // This throws IndexOutOfBoundsException when there are no execution files. The same holds
        // for the first file read in configureServerPort.
        return retrieveDefinedEnvironmentContext(executionFiles.get(0));
    }

    /**
     * Configure the environment's properties file's location.
     * <p>
     * Format of the file's location must be : {@literal --spring.config.additional-location=<path-to-the-environment-context-file>,<execution-configuration-folder>/<environment>.properties}<br>
     * where</p>
     * <ul>
     * <li>{@literal <path-to-the-environment-context-file>} is a generic location pattern if context is configured in the pipeline or fixed location</li>
     * <li>{@literal <execution-configuration-folder>} is configuration folder of the artifact's execution</li>
     * <li>{@literal <environment>} is the environment name</li>
     * </ul>
     *
     * @param executionFile file executing the artifact
     * @param environmentContextId identifier of the environment context
     * @throws DSRunnerException an error occurred during the artifact processing
     */
    private void configureEnvironmentPropertiesLocation(File executionFile, String environmentContextId) throws DSRunnerException {
        try {
            String updated = FileUtils.readFileToString(executionFile, FileHandler.FILE_ENCODING)
                    .replaceAll(ENVIRONMENT_CONTEXT_PATTERN.pattern(),
                            "$1$2,$3" + environmentContextId + "$5");
            FileUtils.writeStringToFile(executionFile, updated, FileHandler.FILE_ENCODING);
        } catch (Exception e) {
            throw new DSRunnerDefectiveException("Can't configure environment {} in execution file {}", environmentContextId, executionFile, e);
        }
    }

    /**
     * Retrieve the defined environment's context in the application.properties file's location contained in the execution file.
     *
     * @param executionFile file executing the artifact
     * @return the defined environment context id
     * @throws DSRunnerException an error occurred during the artifact processing
     */
    private String retrieveDefinedEnvironmentContext(File executionFile) throws DSRunnerException {
        try {
            String executionContent = FileUtils.readFileToString(executionFile, FileHandler.FILE_ENCODING);

            Matcher m = ENVIRONMENT_CONTEXT_PATTERN.matcher(executionContent);
            if (m.find()) {
                // Group 4 is the file name without ".properties", taken from the second location.
                // For example, ".../cfg/prod.properties" yields "prod".
                return m.group(4);
            } else {
                throw new DSRunnerDefectiveException("Unknown defined environment context");
            }
        } catch (Exception e) {
            throw new DSRunnerDefectiveException("Can't read defined environment context in execution file {}", executionFile, e);
        }
    }

    /**
     * Process the server's port configuration.
     *
     * @param taskExecutionId
     * @param artifactId
     * @param port
     * @throws DSRunnerException
     */
    void configureServerPort(String taskExecutionId, String artifactId, Integer port) throws DSRunnerException {
        File toConfigure = retrieveExecutionApplicationPropertiesLocation(fileHandler.getExecutionFiles(taskExecutionId, artifactId).get(0));
        configureServerPort(toConfigure, port);
    }

    /**
     * Configure the server's port in the application.properties file.
     *
     * @param propertiesFile file
     * @param port port to configure
     * @throws DSRunnerException an error occurred during the artifact processing
     */
    private void configureServerPort(File propertiesFile, Integer port) throws DSRunnerException {
        try {
            String toUpdate = FileUtils.readFileToString(propertiesFile, FileHandler.FILE_ENCODING);
            // A commented "# server.port=" line is also matched. The replacement keeps only group
            // 1, so the comment is removed and the line becomes active.
            String updated = toUpdate.replaceAll(SERVER_PORT_PATTERN.pattern(), "$1" + port);
            // If the key is absent, it is prepended using the file's own line separator. For
            // example, "a=1\r\nb=2" with port 8080 becomes "server.port=8080\r\na=1\r\nb=2".
            if (!SERVER_PORT_PATTERN.matcher(updated).find()) {
                // server port not found, add it as first line of the file
                updated = SERVER_PORT_KEY + "=" + port + findFirstLineSeparator(updated) + updated;
            }
            FileUtils.writeStringToFile(propertiesFile, updated, FileHandler.FILE_ENCODING);
        } catch (Exception e) {
            throw new DSRunnerDefectiveException("Can't configure server port {} in properties file {}", port, propertiesFile, e);
        }
    }

    /**
     * Extract commands from execution file
     *
     * @param executionFile file executing the artifact
     * @return extracted commands
     * @throws DSRunnerException when commands extraction failed
     */
    List<String> extractCommands(File executionFile) throws DSRunnerException {
        try {
            List<String> extractedCommands = null;
            List<String> lines = FileUtils.readLines(executionFile, FileHandler.FILE_ENCODING);
            for (String line : lines) {
                Matcher m = EXECUTION_LINE_PATTERN.matcher(line);
                if (m.matches()) {
                    extractedCommands = extractCommands(line);
                    // the last matching line wins
                }
            }
            if (CollectionUtils.isEmpty(extractedCommands)) {
                throw new DSRunnerDefectiveException("No execution line in execution file {}", executionFile);
            }
            return extractedCommands;
        } catch (Exception e) {
            throw new DSRunnerDefectiveException("Can't read execution file {}", executionFile, e);
        }
    }

    /**
     * Extract commands from an entire line (contains a path followed by commands and parameters).
     *
     * @param line line to extract commands
     * @return extracted commands
     */
    protected List<String> extractCommands(String line) {

        List<String> commands = new ArrayList<>();
        String tmpLine = line;

        // Script placeholders and the "$@" or %* argument forwarding are removed first, so that
        // they never show up as commands.
        tmpLine = tmpLine.replaceAll(UNUSABLE_COMMANDS_PATTERN.pattern(), StringUtils.EMPTY);

        Matcher m = SPLIT_COMMANDS_PATTERN.matcher(tmpLine);
        // Group 1 is a quoted token, with its quotes stripped. Group 2 is an unquoted token, and
        // it must be followed by a space, so a final token with no trailing space is not captured.
        while (m.find()) {
            if (StringUtils.isNotBlank(m.group(1))) {
                commands.add(m.group(1).replaceAll("\"", StringUtils.EMPTY));
            } else if (StringUtils.isNotBlank(m.group(2))) {
                commands.add(m.group(2));
            }
        }

        return commands.stream().filter(StringUtils::isNotBlank).collect(Collectors.toList());
    }

    protected boolean extractSudoMode() {
        return config.isMsSudoMode();
    }

    /**
     * Find the first line separator in a string.
     *
     * @param toParse text to parse
     * @return the first found line separator, else the default line separator ("\n")
     */
    private String findFirstLineSeparator(String toParse) {
        String lineSeparator = IOUtils.LINE_SEPARATOR_UNIX;
        Matcher m = LINE_SEPARATOR_PATTERN.matcher(toParse);
        if (m.find()) {
            lineSeparator = m.group();
        }
        return lineSeparator;
    }

    /**
     * Search if the context file exists in the configuration
     *
     * @param taskExecutionId
     * @param artifactId
     * @param environmentContextId environment context id
     * @return true if the context file exists
     */
    protected boolean environmentContextFileExists(String taskExecutionId, String artifactId, String environmentContextId) {
        return fileHandler.getContextFile(taskExecutionId, artifactId, environmentContextId).exists();
    }

    /**
     * Extracts metric_path from environment context parameters.
     *
     * @param taskExecutionId task execution id
     * @param artifactId artifact id
     * @param environmentContextId environment context id
     * @param overrideContextParameters override context parameters
     * @throws DSRunnerException if an error occurs during parameters extraction
     * @return metric path, if defined. Null otherwise
     */
    public String extractMetricPath(String taskExecutionId, String artifactId, String environmentContextId,
            Map<String, String> overrideContextParameters) throws DSRunnerException {
        return StringUtils.deleteWhitespace(extractEnvironmentContextParameters(taskExecutionId, artifactId, environmentContextId, overrideContextParameters).get(METRIC_PATH));
    }

    /**
     * Extracts context parameters from the context file, overriding parameters with the incoming ones
     *
     * @param taskExecutionId task execution id
     * @param artifactId artifact id
     * @param environmentContextId environment context id
     * @return context parameters, if exists. Empty otherwise
     * @throws DSRunnerException if an error occurs while getting the property file
     */
    public Map<String, String> extractEnvironmentContextParameters(String taskExecutionId, String artifactId, String environmentContextId,
            Map<String, String> overrideContextParameters) throws DSRunnerException {
        LOG.debug("extractEnvironmentContextParameters {}", taskExecutionId);

        File contextFile = fileHandler.getContextFile(taskExecutionId, artifactId, environmentContextId);
        if (!contextFile.exists()) {
            contextFile = fileHandler.getDefaultContextFile(taskExecutionId, artifactId);
        }
        if (contextFile.exists()) {
            try (InputStream inputStream = FileUtils.openInputStream(contextFile)) {
                Properties properties = new Properties();
                properties.load(inputStream);
                if (overrideContextParameters != null) {
                    // Overrides replace the values in the context file, and keys that do not exist
                    // there are added.
                    properties.putAll(overrideContextParameters);
                }
                // Convert to Map<String,String>
                Map<String, String> result = new HashMap<>();
                for (String key : properties.stringPropertyNames()) {
                    result.put(key, properties.getProperty(key));
                }
                return result;

            } catch (Exception e) {
                // The original cause is not attached to this exception, so only the file name
                // reaches the caller.
                throw new DSRunnerDefectiveException("Can't open file {}", contextFile);
            }
        } else {
            return new HashMap<>();
        }
    }

    protected void validateRunAsUser(FlowDeployInfo artifact) throws DSRunnerDefectiveException {

        // On Windows, any run-as user is rejected before verification. A null user is still passed
        // to verifyOsUser on other systems.
        if (EnvironmentUtils.isWindowsSystem() && null != artifact.getRunAsUser()) {
            throw new UnsupportedOperationException("User impersonation for Windows is not supported");
        }
        try {
            LOG.debug(artifact.getRunAsUser());
            LOG.debug(config.getMsRunAsUserRegex());
            config.getMsRunAsUserAllowedList().forEach(LOG::debug);
            RunAsUserUtils.verifyOsUser(artifact.getRunAsUser(), config.getMsRunAsUserRegex(),
                    config.getMsRunAsUserAllowedList());
        } catch (Exception e) {
            throw new DSRunnerDefectiveException(e.getMessage());
        }
    }

    protected List<String> resolveEnvCommands(Map<String, String> environment, List<String> commands) {
        if(environment == null || environment.isEmpty()) {
            LOG.warn("Environment is empty");
            return commands;
        }

        // A variable that is not in the map is left as written. %X%, ${X} and $X are all looked up
        // by the bare name X.
        return commands.stream().map(command -> {
            Matcher m = ENVIRONMENT_VAR_PATTERN.matcher(command);
            StringBuffer sb = new StringBuffer();

            while(m.find()) {
                String key = findMatchingGroup(m);
                if (environment.containsKey(key)) {
                    LOG.debug("Resolving environment variable: {}", key);
                    // the value is inserted literally, '$' and '\' are not replacement syntax here
                    m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(environment.get(key))));
                } else {
                    LOG.warn("Unresolved environment variable: {}", key);
                }
            }

            m.appendTail(sb);
            return sb.toString();
        }).collect(Collectors.toList());
    }

    private String findMatchingGroup(Matcher m) {
        // Exactly one alternative of ENVIRONMENT_VAR_PATTERN matches, so the first non-null group
        // holds the variable name.
        for(int i = 1; i <= m.groupCount(); i++) {
            if(m.group(i) != null) {
                return m.group(i);
            }
        }
        return null;
    }

    public void setConfig(MicroserviceConfigHolder config) {
        this.config = config;
    }

    public void setFileHandler(FileHandler fileHandler) {
        this.fileHandler = fileHandler;
    }

    /**
     * The first file loaded wins on duplicate keys, because CompositeConfiguration keeps them as
     * list values. The priority is override or default context, then application properties, then
     * job info. A null result means none of these files exist or all of them are empty.
     */
    public CompositeConfiguration loadApplicationProps(String taskExecutionId, String artifactId) throws DSRunnerDefectiveException {
        CompositeConfiguration compositeConfig = new CompositeConfiguration();
        File contextAppProps = fileHandler.getOverridePropertiesFile(taskExecutionId, artifactId);
        if (contextAppProps.exists()) {
            loadCompositeConfig(compositeConfig, contextAppProps);
        } else {
            // if override properties not exist then revert to default
            File defaultContextFile = fileHandler.getDefaultContextFile(taskExecutionId, artifactId);
            if (defaultContextFile.exists()) {
                loadCompositeConfig(compositeConfig,defaultContextFile);
            }
        }
        File defaultAppProps = fileHandler.getDefaultApplicationPropertiesFile(taskExecutionId, artifactId);
        if (defaultAppProps.exists()) {
            loadCompositeConfig(compositeConfig,defaultAppProps);
        }
        File jobInfoProps = fileHandler.getJobInfoProperties(taskExecutionId);
        if (jobInfoProps.exists()) {
            loadCompositeConfig(compositeConfig,jobInfoProps);
        }
        // if no props found return null
        if (compositeConfig.isEmpty()) {
            return null;
        }
        reloadValuesFromEnv(compositeConfig);
        return compositeConfig;
    }

    protected void loadCompositeConfig(CompositeConfiguration compositeConfig, File file) throws DSRunnerDefectiveException {
        try (InputStream inputStream = new FileInputStream(file)) {
            Properties properties = new Properties();
            properties.load(inputStream);
            for (String key: properties.stringPropertyNames()) {
                String value = properties.getProperty(key);
                compositeConfig.addProperty(key, value);
            }
        } catch (IOException e) {
            throw new DSRunnerDefectiveException("Cannot load properties from file {}", file.getPath());
        }
    }

    protected void reloadValuesFromEnv(CompositeConfiguration compConfig){

        Map<String, String> updProps = new HashMap<>();
        Iterator<String> keys = compConfig.getKeys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = compConfig.getString(key);

            if (value != null && value.contains("${") && value.contains("}") ) {
                replaceValues(updProps, key, value);
            }
        }
        // update original properties values.
        for (Map.Entry<String, String> p: updProps.entrySet()){
            compConfig.setProperty(p.getKey(), p.getValue());
        }
    }

    private void replaceValues(Map<String, String> updProps, String key, String value) {
        Matcher m = ENV_VAR_PATTERN.matcher(value);
        while (m.find()) {
            // A missing default, or the literal "null", both default to an empty string. For
            // example, with HOME unset, "${HOME:#{/tmp}}/x" becomes "/tmp/x".
            String defaultValue = (null != m.group(3) && !"null".equalsIgnoreCase(m.group(3))) ? m.group(3) : "";
            String envVariableName = m.group(1);

            // If the expression set the default value using `#{}` notation, use ${variable_name:#{default_value}}, if none value provided default to empty string.
            String actualEnvVarValue = resolveEnvironmentConfiguration(envVariableName, defaultValue);
            actualEnvVarValue = (null == actualEnvVarValue) ?  "" : actualEnvVarValue;
            // Each matched expression is replaced in full. Because the replacement is literal
            // text, repeated identical expressions are all replaced on the first pass.
            value = value.replace(m.group(0), actualEnvVarValue);
        }

        updProps.put(key, value);
    }

    protected String resolveEnvironmentConfiguration(String parameterName, String defaultValue) {
            return new EnvironmentConfiguration().getString(parameterName, defaultValue);
    }
}
