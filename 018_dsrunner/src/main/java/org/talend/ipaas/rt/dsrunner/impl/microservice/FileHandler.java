/*
 * Resolves every on-disk location of a deployed microservice from a task execution id and an
 * artifact id, under the configured execution folder:
 * <executionFolder>/<taskExecutionId>/<artifactId>.zip, the unpacked <artifactId>/ directory, its
 * config/ and config/contexts/ subfolders, and jobInfo.properties beside them. Recovery state is
 * written per execution directory and read back for the whole execution folder through
 * RecoveryUtil. uncompress unpacks the archive into the execution directory and rejects entries
 * that resolve outside it. setConfig must be called before any method that reads config, or that
 * method throws a NullPointerException.
 */
package org.talend.ipaas.rt.dsrunner.impl.microservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.rt.dsrunner.bean.microservice.DeploymentInfo;
import org.talend.ipaas.rt.dsrunner.common.exception.DSRunnerDefectiveException;
import org.talend.ipaas.rt.dsrunner.common.exception.DSRunnerException;
import org.talend.ipaas.rt.dsrunner.impl.RecoveryUtil;
import org.talend.ipaas.rt.dsrunner.internal.MicroserviceConfigHolder;

/**
 * Handle calls to the fs
 *
 *
 */
public class FileHandler {

    static final Charset FILE_ENCODING = StandardCharsets.UTF_8;

    static final String CONFIGURATION_DIRECTORY_NAME = "config";

    static final String CONFIGURATION_FILES_SUFFIX = "properties";

    static final String UNIX_PATH_SEPARATOR = "/";

    /**
     * Message of the IOException raised by uncompress when an entry's canonical path leaves the
     * target directory.
     */
    static final String ATTACK_MANIPULATION = "Path manipulation attack detected - attempting to write outside of the targetFolder";

    /**
     * Context name used by getDefaultContextFile, which resolves to contexts/Default.properties.
     */
    static final String DEFAULT_ENVIRONMENT_CONTEXT_ID = "Default";

    private static final Logger LOG = LoggerFactory.getLogger(FileHandler.class);

    private static final String ZIP_SUFFIX = ".zip";

    private static final String CONTEXT_DIRECTORY_NAME = "contexts";

    /**
     * Extensions are given without dots, as FileUtils.listFiles expects, so files ending in .bat
     * or .sh match.
     */
    private static final String[] EXECUTION_FILES_SUFFIX = {"bat", "sh"};

    private static final String DEFAULT_APPLICATION_PROPERTIES_NAME = "application";

    private static final String DEFAULT_LOG4J2_FILENAME = "log4j2.xml";

    private static final String JOB_INFO_PROPERTIES = "jobInfo.properties";

    private MicroserviceConfigHolder config;

    public List<DeploymentInfo> getAllArtifactRecovery() {
        File msExecutionFolder = new File(config.getMsExecutionFolder());
        // The environment name overrides the recovered context id only when it is non-null.
        // Otherwise the id stored in the recovery file is kept.
        return RecoveryUtil.recoverInfos(msExecutionFolder, DeploymentInfo.class).stream().peek(item -> {
            if (item.getFlowDeployInfo().getEnvironmentName() != null) {
                item.setEnvironmentContextId(item.getFlowDeployInfo().getEnvironmentName());
            }
        }).collect(Collectors.toList());
    }

    public boolean saveRecoveryState(DeploymentInfo artifact) {
        String taskExecutionId = artifact.getFlowDeployInfo().getFlowExecutionId();
        // Unlike recovery, this copies the environment name even when it is null, so the saved
        // state always mirrors the current deploy info.
        artifact.setEnvironmentContextId(artifact.getFlowDeployInfo().getEnvironmentName());
        return RecoveryUtil.saveInfo(getDeploymentDirectory(taskExecutionId), artifact);
    }

    public File getArchiveFile(String taskExecutionId, String artifactId) {
        // For example, ("t1", "a") resolves to <executionFolder>/t1/a.zip, next to the a/
        // directory that uncompress fills.
        return new File(getDeploymentDirectory(taskExecutionId), artifactId + ZIP_SUFFIX);
    }

    public File getDeploymentDirectory(String taskExecutionId) {
        return new File(config.getMsExecutionFolder(), taskExecutionId);
    }

    public File getExecutionDirectory(String taskExecutionId, String artifactId) {
        return new File(getDeploymentDirectory(taskExecutionId), artifactId);
    }

    public File getJobInfoProperties(String taskExecutionId) {
        return new File(getDeploymentDirectory(taskExecutionId), JOB_INFO_PROPERTIES);
    }

    public List<File> getExecutionFiles(String taskExecutionId, String artifactId) {
        // This lists only the top level of the execution directory, because recursion is false.
        return new ArrayList<>(FileUtils.listFiles(getExecutionDirectory(taskExecutionId, artifactId), EXECUTION_FILES_SUFFIX, false));
    }

    public File getConfigurationDirectory(String taskExecutionId, String artifactId) {
        return new File(getExecutionDirectory(taskExecutionId, artifactId), CONFIGURATION_DIRECTORY_NAME);
    }

    public File getContextDirectory(String taskExecutionId, String artifactId) {
        return new File(getConfigurationDirectory(taskExecutionId, artifactId), CONTEXT_DIRECTORY_NAME);
    }

    public List<File> getContextFiles(String taskExecutionId, String artifactId) {
        return new ArrayList<>(
                FileUtils.listFiles(getContextDirectory(taskExecutionId, artifactId), new String[]{CONFIGURATION_FILES_SUFFIX}, false));
    }

    public List<String> getContextNames(String taskExecutionId, String artifactId) {
        return getContextFiles(taskExecutionId, artifactId).stream()
                .map(File::getName)
                .map(name -> name.replace(".properties", ""))
                .collect(Collectors.toList());
    }

    public File getContextFile(String taskExecutionId, String artifactId, String environmentContextId) {
        // For example, ("t1", "a", "Default") resolves to
        // <executionFolder>/t1/a/config/contexts/Default.properties.
        return new File(getContextDirectory(taskExecutionId, artifactId), getPropertiesFileName(environmentContextId));
    }

    public File getDefaultContextFile(String taskExecutionId, String artifactId) {
        return getContextFile(taskExecutionId, artifactId, DEFAULT_ENVIRONMENT_CONTEXT_ID);
    }

    public File getDefaultApplicationPropertiesFile(String taskExecutionId, String artifactId) {
        return new File(getConfigurationDirectory(taskExecutionId, artifactId), getPropertiesFileName(DEFAULT_APPLICATION_PROPERTIES_NAME));
    }

    public File getOverridePropertiesFile(String taskExecutionId, String artifactId) {
        // The override file is named after the task execution id:
        // <executionFolder>/t1/a/config/contexts/t1.properties for t1.
        return new File(getContextDirectory(taskExecutionId, artifactId), getPropertiesFileName(taskExecutionId));
    }

    public String getPropertiesFileName(String name) {
        return name + "." + CONFIGURATION_FILES_SUFFIX;
    }

    public File getDefaultLog4j2File(String taskExecutionId, String artifactId) {
        return new File(getConfigurationDirectory(taskExecutionId, artifactId), DEFAULT_LOG4J2_FILENAME);
    }

    public File uncompress(File archiveFile, File targetDirectory) throws DSRunnerException {
        LOG.debug("uncompress {} to {}", archiveFile, targetDirectory);
        try {
            if (!targetDirectory.exists())
                Files.createDirectories(targetDirectory.toPath());

            // This buffer is reused for every entry. Each read returns at most 1024 bytes of the
            // current entry.
            byte[] buffer = new byte[1024];

            try (FileInputStream fis = new FileInputStream(archiveFile); ZipInputStream zis = new ZipInputStream(fis)) {

                ZipEntry zipEntry = zis.getNextEntry();
                // The target is canonicalised once, so symlinks and relative segments compare on
                // equal terms with each entry's canonical path.
                String targetPath = targetDirectory.getCanonicalPath();

                while (zipEntry != null) {
                    String fileName = zipEntry.getName();
                    File newFile = new File(targetDirectory, fileName);
                    //check for path manipulation attack
                    String newPath = newFile.getCanonicalPath();
                    // Appending the separator stops a sibling such as /tmp/outX from passing a
                    // prefix test against /tmp/out. An entry like ../evil canonicalises outside
                    // the target and fails here. An entry that resolves to the target itself is
                    // allowed.
                    if (!newPath.equals(targetPath) && !newPath.startsWith(targetPath + File.separator)) {
                        throw new IOException(ATTACK_MANIPULATION);
                    }
                    if (zipEntry.isDirectory()) {
                        newFile.mkdirs();
                    } else {
                        //create all non existing folders
                        newFile.getParentFile().mkdirs();
                        try (FileOutputStream fos = new FileOutputStream(newFile)) {
                            int len;
                            // ZipInputStream.read returns -1 at the end of the current entry, so
                            // this copies exactly one entry's bytes.
                            while ((len = zis.read(buffer)) > 0) {
                                fos.write(buffer, 0, len);
                            }
                        }
                    }
                    zipEntry = zis.getNextEntry();
                }
                zis.closeEntry();
            }
            // An archive with no entries still returns the created, empty target directory.
            return targetDirectory;
        } catch (Exception e) {
            // Any failure, including a rejected entry or directory creation, is wrapped as a
            // defective rather than recoverable error.
            throw new DSRunnerDefectiveException("Can't uncompress artifact {} into {}", archiveFile, targetDirectory, e);
        }

    }

    public File getDoneDirectory() {
        String doneDirName = config.getMsDoneFolder();
        // Both a null and an empty setting mean no done folder is configured, and callers get
        // null.
        if(doneDirName != null && !doneDirName.isEmpty()){
            return new File(doneDirName);
        }
        return null;
    }

    public void setConfig(MicroserviceConfigHolder config) {
        this.config = config;
    }

}
