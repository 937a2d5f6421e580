/*
 * Saves a task's metadata as JSON in a hidden file inside its task directory and reads it back, so
 * that on restart each subdirectory of an execution directory can yield its saved object again.
 * saveInfo and the readers share one Jackson mapper held by a private singleton. recoverInfos
 * lists the direct subdirectories, calls recoverInfo on each, and keeps only the results that are
 * not null. Failures are logged and skipped instead of thrown, so one missing or corrupt file does
 * not stop the others from being recovered.
 */
package org.talend.ipaas.rt.dsrunner.impl;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.rt.dsrunner.common.utils.LogUtils;

public class RecoveryUtil {

    private static final RecoveryUtil INSTANCE = new RecoveryUtil();
    private static final Logger LOG = LoggerFactory.getLogger(RecoveryUtil.class);
    private static final String METADATA_FILENAME = ".metadata";

    /**
     * Unknown JSON properties are ignored, so a file with fields the target class lacks still
     * loads.
     */
    private final ObjectMapper om = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Overwrites any existing metadata file. The task directory must already exist, or the write
     * fails and false is returned instead of an exception.
     */
    public static <T> boolean saveInfo(File taskDirectory, T info) {
        try {
            File metadataFile = new File(taskDirectory, METADATA_FILENAME);
            INSTANCE.om.writeValue(metadataFile, info);
            return true;
        } catch (Exception e) {
            LOG.warn(LogUtils.msg("[ESB] Failed saving metadata in {}", taskDirectory.toString()), e);
            return false;
        }
    }
    
    /**
     * Returns null both when the file is absent and when parsing fails, so callers can only tell
     * the two apart from the log.
     */
    private <T> T recoverInfo(File taskDirectory, Class<T> clazz) {
        File metadataFile = new File(taskDirectory, METADATA_FILENAME);
        try {
            if (metadataFile.exists()) {
                return INSTANCE.om.readValue(metadataFile, clazz);
            } else {
                LOG.warn("[ESB] No metadata file {}", metadataFile);
            }
        } catch (Exception e) {
            LOG.warn("[ESB] Failed parsing JSON file {}", metadataFile, e);
            return null;
        }
        return null;
    }
    
    public static <T> List<T> recoverInfos(File executionDirectory, Class<T> clazz) {        
        final List<T> deployments = new ArrayList<T>();
        if (executionDirectory.exists()) {
            try {
                // Files.list is not recursive, so only the direct entries of the execution
                // directory are visited.
                final Stream<Path> directories = Files.list(executionDirectory.toPath());
                directories.forEach(path -> {
                    // Plain files directly in the execution directory are skipped, and only
                    // directories are read.
                    if (Files.isDirectory(path)) {
                        try {
                            T info = INSTANCE.recoverInfo(path.toFile(), clazz);
                            if (info != null) {
                                deployments.add(info);
                                LOG.info("[ESB] Metadata read artifact {}", path.getFileName());
                            }
                        } catch (Exception e1) {
                            LOG.warn("[ESB] Failed to recover deployment {}", path.getFileName(), e1);
                        }
                    }
                });
                directories.close();
            } catch (IOException e) {
                LOG.warn("[ESB] Failed to read metadata", e);
            }
        }
        
        // The list is also empty when the execution directory is missing, cannot be listed, or
        // none of its subdirectories has readable metadata.
        if (deployments.isEmpty()) {
            LOG.debug("[ESB] Nothing to recover");
        }
        return deployments;
    }
}
