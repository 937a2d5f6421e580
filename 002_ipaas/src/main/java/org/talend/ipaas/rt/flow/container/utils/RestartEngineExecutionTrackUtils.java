package org.talend.ipaas.rt.flow.container.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.engine.FlowDeployInfo;
import org.talend.ipaas.model.metadata.execution.Destination;

/**
 * One file per running execution, written when it is deployed and removed when it completes: the
 * files still there when the engine starts again tell of executions that a restart interrupted.
 */
public final class RestartEngineExecutionTrackUtils {

    private static final Logger LOG = LoggerFactory.getLogger(RestartEngineExecutionTrackUtils.class);

    /**
     * Folder of the track files.
     */
    public static final String PATH_RESTART_ENGINE_EXECUTION_TRACK_FOLDER = Paths
            .get(System.getProperty("karaf.data", System.getProperty("java.io.tmpdir")), "restart-engine-execution-track")
            .toString();

    static {
        // The folder is created once, at class load. A failure is only logged, and the writes
        // below then fail and are logged too.
        try {
            Files.createDirectories(Paths.get(PATH_RESTART_ENGINE_EXECUTION_TRACK_FOLDER));
        } catch (IOException e) {
            LOG.warn("Unable to create the restart engine execution track folder {}", PATH_RESTART_ENGINE_EXECUTION_TRACK_FOLDER, e);
        }
    }

    private RestartEngineExecutionTrackUtils() {
    }

    /**
     * Writes the track file of the execution; its text is the message reported after a restart.
     */
    public static void createRestartEngineExecutionTrackFile(Destination destination, String flowExecutionId,
            FlowDeployInfo deployInfo) {
        try {
            Path file = getTrackFile(destination, flowExecutionId);
            // Example: "Task execution e1 of task 'Load' (f1, version 2) was interrupted by an
            // engine restart".
            String message = String.format("Task execution %s of task '%s' (%s, version %s) was interrupted by an engine restart",
                    flowExecutionId, deployInfo.getFlowName(), deployInfo.getFlowId(), deployInfo.getFlowVersion());
            // This creates or truncates the file, so deploying the same execution again replaces
            // its message.
            Files.write(file, message.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // A failed write is only logged. The execution still runs without a track file, so a
            // restart during it is not reported.
            LOG.warn("Unable to create restart engine execution track file for execution {}", flowExecutionId, e);
        }
    }

    public static void removeRestartEngineExecutionTrackFile(Destination destination, String flowExecutionId) {
        try {
            // No error arises when the file was never created.
            Files.deleteIfExists(getTrackFile(destination, flowExecutionId));
        } catch (IOException e) {
            LOG.warn("Unable to remove restart engine execution track file for execution {}", flowExecutionId, e);
        }
    }

    private static Path getTrackFile(Destination destination, String flowExecutionId) {
        // The name is the destination's string form, "_" and the execution id, so create and
        // remove must get the same pair to match.
        return Paths.get(PATH_RESTART_ENGINE_EXECUTION_TRACK_FOLDER, destination + "_" + flowExecutionId);
    }
}
