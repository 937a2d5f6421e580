/*
 * Implements the tre:execution-list shell command, printing the executions in the store as a table
 * ordered by start time. executeInternal takes the collection as an argument, so graceful shutdown
 * can reuse it on snapshots without the injected store.
 */
package org.talend.ipaas.rt.deployment.agent.command;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.stream.Collectors;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.support.ansi.SimpleAnsi;
import org.apache.karaf.shell.support.table.ShellTable;
import org.talend.ipaas.engine.ExecutionInfoStore;
import org.talend.ipaas.engine.FlowDeployInfo;
import org.talend.ipaas.rt.common.model.FlowActivityInfo;

@Service
@Command(scope = "tre", name = "execution-list", description = "list active task executions")
public class ExecutionsListAction extends AbstractSystemOutputAction implements Action {

	@Reference
	private ExecutionInfoStore executionInfoStore;

	@Override
	public Object execute() throws Exception {
		executeInternal(executionInfoStore.getAllExecutionsInfo());
		return null;
	}

	void executeInternal(Collection<FlowDeployInfo> tasksInfos) {
		// An empty collection prints a single cyan notice and no table.
		if (tasksInfos.isEmpty()) {
			printMessage(SimpleAnsi.COLOR_CYAN + "No active task executions found on the engine." + SimpleAnsi.COLOR_DEFAULT);
			printEmptyLine();
			return;
		}

		ShellTable table = new ShellTable();
		table.column("execution id");
		table.column("type");
		table.column("id");
		table.column("version");
		table.column("started");
		table.column("duration");
		table.column("name");

		SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
		// The current time is read once, so every row's duration is measured from the same
		// instant.
		long timeNow = System.currentTimeMillis();
		for (FlowDeployInfo taskInfo : sortDeployInfos(tasksInfos)) {
			// Executions without a start time show n/a and an empty duration.
			String taskStartTime = "n/a";
			String taskDuration = "";
			Date taskStartDate = taskInfo.getStartTimestamp();
			if (null != taskStartDate) {
				taskStartTime = dateTimeFormatter.format(taskStartDate);
				// Elapsed milliseconds are truncated to whole seconds and printed in ISO-8601
				// form, so 3,725,400 ms becomes PT1H2M5S.
				taskDuration = Duration.ofSeconds((timeNow - taskStartDate.getTime()) / 1000).toString();
			}
			// A missing job type is shown as a question mark.
			table.addRow().addContent(taskInfo.getFlowExecutionId(),
					null == taskInfo.getJobType() ? "?" : taskInfo.getJobType(),
					taskInfo.getFlowId(), taskInfo.getFlowVersion(), taskStartTime, taskDuration, taskInfo.getFlowName());
		}
		printTable(table);
		printEmptyLine();
	}

	private static Collection<FlowDeployInfo> sortDeployInfos(Collection<FlowDeployInfo> tasksInfos) {
		// executions without a start time are listed first
		Comparator<FlowDeployInfo> taskInfoComparator = Comparator
				.comparing(FlowActivityInfo::getStartTimestamp, Comparator.nullsFirst(Comparator.<Date>naturalOrder()));
		// The result is sorted into a new list; the caller's collection keeps its original order.
		return tasksInfos.stream().sorted(taskInfoComparator).collect(Collectors.toList());
	}
}
