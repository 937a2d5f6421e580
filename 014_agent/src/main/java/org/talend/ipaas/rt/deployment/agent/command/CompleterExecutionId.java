/*
 * Supplies tab completion for the execution-id argument by offering the flow execution ids
 * currently held in the execution store.
 */
package org.talend.ipaas.rt.deployment.agent.command;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.api.console.CommandLine;
import org.apache.karaf.shell.api.console.Completer;
import org.apache.karaf.shell.api.console.Session;
import org.apache.karaf.shell.support.completers.StringsCompleter;
import org.talend.ipaas.engine.ExecutionInfoStore;
import org.talend.ipaas.engine.FlowDeployInfo;
import org.talend.ipaas.rt.common.model.FlowActivityInfo;

@Service
public class CompleterExecutionId implements Completer {

	@Reference
	ExecutionInfoStore executionInfoStore;

	@Override
	public int complete(Session session, CommandLine commandLine, List<String> candidates) {
		// Returning -1 offers no candidates, both when the store has not been injected and when no
		// executions exist.
		if (null == executionInfoStore) {
			return -1;
		}

		Collection<FlowDeployInfo> tasksInfos = executionInfoStore.getAllExecutionsInfo();
		if (tasksInfos.isEmpty()) {
			return -1;
		}

		StringsCompleter delegate = new StringsCompleter();
		// Ids go through a set so duplicates are offered once; matching against the typed prefix
		// is left to StringsCompleter.
		delegate.getStrings()
				.addAll(tasksInfos.stream().map(FlowActivityInfo::getFlowExecutionId).collect(Collectors.toSet()));

		return delegate.complete(session, commandLine, candidates);
	}
}
