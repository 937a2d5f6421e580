/*
 * Deploys and undeploys the files of a task execution and records the resulting state. deploy
 * unpacks the task's archive into its deployment directory and then marks it deployed. undeploy
 * deletes that directory or moves it aside, then marks it undeployed. Both methods return the
 * report from the state handler, and both need the two handlers injected through the setters
 * first.
 */
package org.talend.ipaas.rt.dsrunner.impl.microservice;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.rt.dsrunner.common.ExecutionStartupObserver;
import org.talend.ipaas.rt.dsrunner.common.StateReport;
import org.talend.ipaas.rt.dsrunner.common.exception.DSRunnerException;
import org.talend.ipaas.rt.dsrunner.common.exception.DSRunnerRecoverableException;

public class DeploymentHandler {

	private static final Logger LOG = LoggerFactory.getLogger(DeploymentHandler.class);
    private FileHandler fileHandler;
    private StateHandler stateHandler;


    public StateReport deploy(String taskExecutionId, String artifactId, ExecutionStartupObserver callback) throws DSRunnerException {
    	LOG.debug("deploy {}", taskExecutionId);
        // The state changes only after extraction returns, so if uncompress throws, the task is
        // not marked deployed.
        fileHandler.uncompress(fileHandler.getArchiveFile(taskExecutionId, artifactId),
                fileHandler.getDeploymentDirectory(taskExecutionId));

        return stateHandler.setToDeployedState(taskExecutionId, callback).getStateReport();
    }

    public StateReport undeploy(String taskExecutionId, ExecutionStartupObserver callback) throws DSRunnerException {
        LOG.debug("undeploy {}", taskExecutionId);
        try {
            File doneDir = fileHandler.getDoneDirectory();
            // With no done directory, the deployment is deleted. Otherwise it is moved into the
            // done directory, and passing true creates that directory if it is missing.
            if (doneDir == null) {
                FileUtils.deleteDirectory(fileHandler.getDeploymentDirectory(taskExecutionId));
            } else {
                FileUtils.moveDirectoryToDirectory(fileHandler.getDeploymentDirectory(taskExecutionId), doneDir, true);
            }

            return stateHandler.setToUndeployedState(taskExecutionId, callback).getStateReport();
        } catch (Exception e) {
            // Any failure, including one from the state handler, becomes recoverable, although by
            // then the directory may already have been deleted or moved.
            throw new DSRunnerRecoverableException("Undeployment failed on taskExecutionId={}", taskExecutionId, e);
        }
    }

    public void setFileHandler(FileHandler fileHandler) {
        this.fileHandler = fileHandler;
    }

    public void setStateHandler(StateHandler stateHandler) {
        this.stateHandler = stateHandler;
    }
}
