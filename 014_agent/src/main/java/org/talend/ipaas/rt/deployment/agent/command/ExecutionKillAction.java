/*
 * Implements the tre:execution-kill shell command. The resolved execution is turned into an
 * undeploy command and passed to the deployer, and progress is reported both to the log and to the
 * console. The graceful shutdown command also calls executeInternal directly for job executions
 * that are still running.
 */
package org.talend.ipaas.rt.deployment.agent.command;

import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.support.ansi.SimpleAnsi;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.talend.ipaas.engine.ExecutionIdentity;
import org.talend.ipaas.engine.FlowDeployInfo;
import org.talend.ipaas.rt.deployment.agent.FlowDeployer;

@Service
@Command(scope = "tre", name = "execution-kill", description = "terminate task execution")
public class ExecutionKillAction extends AbstractExecutionAction {

    private static final Logger LOG = LogManager.getLogger(ExecutionKillAction.class);

    @Reference
    FlowDeployer deployer;

    @Override
    void executeInternal(FlowDeployInfo deployInfo) {
        ExecutionIdentity execId = deployInfo.getExecutionIdentity();
        try {
            printMessage(SimpleAnsi.COLOR_YELLOW + "terminating execution - " + execId + SimpleAnsi.COLOR_DEFAULT);
            UndeployCommand undeployCommand = UndeployCommand.fromDeployInfo(deployInfo);
            deployer.processEvent(undeployCommand);
            LOG.info("{}: execution terminated - {}", COMMAND_LOG_PREFIX, execId);
            printMessage(SimpleAnsi.COLOR_GREEN + " execution terminated - " + execId + SimpleAnsi.COLOR_DEFAULT);
        } catch (Exception e) {
            LOG.error("{}: failed to terminate execution - {}", COMMAND_LOG_PREFIX, execId, e);
            printMessage(SimpleAnsi.COLOR_RED + "failed to terminate execution - " + execId + " : " + e.getMessage()
                    + SimpleAnsi.COLOR_DEFAULT);
        }
        printEmptyLine();
    }

    void setDeployer(FlowDeployer deployer) {
        this.deployer = deployer;
    }
}
