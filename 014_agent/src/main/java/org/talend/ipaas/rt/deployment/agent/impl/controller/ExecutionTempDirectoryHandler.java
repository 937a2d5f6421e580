package org.talend.ipaas.rt.deployment.agent.impl.controller;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.cxf.helpers.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.rt.flow.controller.FlowExecutionInfo;

/**
 * The temporary folder of one task execution (context parameter resource_flow_temp_folder): made in
 * the engine's temporary folder when the handler is created, removed with its content after the run.
 */
public class ExecutionTempDirectoryHandler {

    private static final Logger LOG = LoggerFactory.getLogger(ExecutionTempDirectoryHandler.class);

    private final Path directory;

    public ExecutionTempDirectoryHandler(FlowExecutionInfo flowExecutionInfo) throws IOException {
        // Made in the default temporary folder with a random suffix after the prefix, so two
        // handlers for one execution id never share a folder.
        directory = Files.createTempDirectory("task_" + flowExecutionInfo.getFlowExecutionId() + "_");
    }

    public String getDirectoryPath() {
        // Forward slashes on every platform; for example, a Windows path becomes
        // C:/Temp/task_x_123.
        return directory.toString().replace('\\', '/');
    }

    public void removeDirectory() {
        try {
            FileUtils.removeDir(directory.toFile());
        } catch (RuntimeException e) {
            LOG.warn("unable to remove the temporary folder {} of the task execution", directory, e);
        }
    }
}
