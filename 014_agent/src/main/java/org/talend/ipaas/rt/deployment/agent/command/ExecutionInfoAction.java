/*
 * Implements the tre:execution-info shell command. After the base class resolves the execution id,
 * executeInternal prints one headerless key/value table for that execution. ESB and job executions
 * get different rows. The verbose flag adds deployment details for ESB tasks, plus a second block
 * of artifact, plan, environment, workspace and user fields after a separator row.
 */
package org.talend.ipaas.rt.deployment.agent.command;

import java.text.SimpleDateFormat;

import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.Option;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.support.table.Col;
import org.apache.karaf.shell.support.table.ShellTable;
import org.talend.ipaas.engine.FlowDeployInfo;

@Service
@Command(scope = "tre", name = "execution-info", description = "show task execution details")
public class ExecutionInfoAction extends AbstractExecutionAction {

    /**
     * Off by default. When set, -v or --verbose also adds the compatibility version and deployment
     * strategy rows for ESB tasks, as well as the detail block below.
     */
    @Option(name = "--verbose", aliases = "-v", description = "show detailed context information")
    boolean verbose;

    @Override
    void executeInternal(FlowDeployInfo taskInfo) {
        // Timestamps print with milliseconds and a numeric zone offset in the JVM default time
        // zone, for example +0000 on a UTC host.
        SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");

        ShellTable table = new ShellTable().noHeaders();
        table.column(new Col("field").alignRight());
        table.column(new Col("value"));

        table.addRow().addContent("execution id", taskInfo.getFlowExecutionId());
        table.addRow().addContent("execution type", taskInfo.getExecutionType());

        // A missing trigger or start timestamp prints as an empty cell instead of being passed to
        // format.
        table.addRow().addContent("execution trigger time",
                null == taskInfo.getTriggerTimestamp() ? "" : dateTimeFormatter.format(taskInfo.getTriggerTimestamp()));
        table.addRow().addContent("execution start time",
                null == taskInfo.getStartTimestamp() ? "" : dateTimeFormatter.format(taskInfo.getStartTimestamp()));

        table.addRow().addContent("task id", taskInfo.getFlowId());
        table.addRow().addContent("task version", taskInfo.getFlowVersion());
        table.addRow().addContent("task type", taskInfo.getJobType());
        table.addRow().addContent("task name", taskInfo.getFlowName());
        table.addRow().addContent("run as user", taskInfo.getRunAsUser());
        table.addRow().addContent("job log level", taskInfo.getJobLogLevel());

        // ESB executions show artifact, service, phase and sub-status rows; all other executions
        // show the parallel-run flag and the job timeout instead.
        if (taskInfo.isESB()) {
            table.addRow().addContent("artifact type", taskInfo.getArtifactType());
            table.addRow().addContent("service type", taskInfo.getServiceType());
            if (verbose) {
                table.addRow().addContent("compatibility version", taskInfo.getCompatibilityVersion());
                table.addRow().addContent("deployment strategy", taskInfo.getDeploymentStrategy());
            }
            table.addRow().addContent("deployment phase", taskInfo.getDeploymentPhase());
            table.addRow().addContent("sub status", taskInfo.getFlowSubStatus());
        } else {
            table.addRow().addContent("parallel run allowed", taskInfo.getParallelExecutionAllowed());
            table.addRow().addContent("job execution timeout", taskInfo.getTimeout());
        }

        // Status is printed for every execution type, after the type-specific rows.
        table.addRow().addContent("status", taskInfo.getFlowStatus());

        // The detail block starts with a dashed row in both columns, which separates it from the
        // summary above.
        if (verbose) {
            table.addRow().addContent("--------------------", "--------------------");

            table.addRow().addContent("execution destination", taskInfo.getExecutionDestination());
            table.addRow().addContent("re-deploy attempts", taskInfo.getAttempts());

            table.addRow().addContent("artifact group id", taskInfo.getGroupId());
            table.addRow().addContent("artifact id", taskInfo.getArtifactId());
            table.addRow().addContent("artifact version", taskInfo.getArtifactVersion());
            table.addRow().addContent("artifact name", taskInfo.getArtifactName());

            // Plan rows appear only when the execution carries a plan id or a plan execution id;
            // when both are null, the five plan rows are left out entirely.
            if (null != taskInfo.getAbstractPlanId() || null != taskInfo.getExecutionPlanId()) {
                table.addRow().addContent("plan id", taskInfo.getAbstractPlanId());
                table.addRow().addContent("plan execution id", taskInfo.getExecutionPlanId());
                table.addRow().addContent("plan name", taskInfo.getExecutionPlanName());
                table.addRow().addContent("plan execution step id", taskInfo.getPlanExecutionStepId());
                table.addRow().addContent("plan step name", taskInfo.getStepName());
            }

            table.addRow().addContent("environment id", taskInfo.getEnvironmentId());
            table.addRow().addContent("environment name", taskInfo.getEnvironmentName());

            table.addRow().addContent("workspace id", taskInfo.getWorkspaceId());
            table.addRow().addContent("workspace name", taskInfo.getWorkspaceName());

            table.addRow().addContent("user id", taskInfo.getUserId());
            table.addRow().addContent("user type", taskInfo.getUserType());
        }

        printTable(table);
        printEmptyLine();
    }
}
