/*
 * Implements the tre:info shell command. It prints a two-column table with the tenant id, engine
 * id and bundle version, followed by counts of the executions in the store grouped by artifact
 * type.
 */
package org.talend.ipaas.rt.deployment.agent.command;

import java.util.Collection;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.support.table.Col;
import org.apache.karaf.shell.support.table.ShellTable;
import org.osgi.framework.BundleContext;
import org.talend.ipaas.engine.ExecutionInfoStore;
import org.talend.ipaas.engine.FlowDeployInfo;
import org.talend.ipaas.model.metadata.artifact.ArtifactType;
import org.talend.ipaas.rt.deployment.agent.FlowDeployInfoProvider;

@Service
@Command(scope = "tre", name = "info", description = "show engine info")
public class EngineInfoAction extends AbstractSystemOutputAction implements Action {

    @Reference
    FlowDeployInfoProvider deployerInfo;

    @Reference
    ExecutionInfoStore executionInfoStore;

    @Reference
    BundleContext bundleContext;

    @Override
    public Object execute() throws Exception {

        long jobTasks = 0;
        long osgiTasks = 0;
        long microserviceTasks = 0;

        Collection<FlowDeployInfo> tasksInfos = executionInfoStore.getAllExecutionsInfo();
        // Every execution goes into exactly one counter. Anything that is neither MICROSERVICE nor
        // OSGI, including a null artifact type, is counted as a job task. For example, two
        // microservice, one OSGi and three untyped entries print 3 job, 1 OSGi and 2 microservice
        // deployments.
        for (FlowDeployInfo taskInfo : tasksInfos) {
            if (ArtifactType.MICROSERVICE == taskInfo.getArtifactType()) {
                microserviceTasks++;
            } else if (ArtifactType.OSGI == taskInfo.getArtifactType()) {
                osgiTasks++;
            } else {
                jobTasks++;
            }
        }

        // The table has no headers and right-aligned keys, so the labels line up against the
        // values.
        ShellTable table = new ShellTable().noHeaders();
        table.column(new Col("key").alignRight());
        table.column(new Col("value"));

        table.addRow().addContent("tenant id", deployerInfo.getAccountId());
        table.addRow().addContent("engine id", deployerInfo.getContainerId());
        // The version is that of the bundle that owns the injected BundleContext.
        table.addRow().addContent("engine version", String.valueOf(bundleContext.getBundle().getVersion()));

        table.addRow().addContent("job tasks deployments", jobTasks);
        table.addRow().addContent("OSGi tasks deployments", osgiTasks);
        table.addRow().addContent("microservice tasks deployments", microserviceTasks);

        printTable(table);
        printEmptyLine();

        return null;
    }
}
