/*
 * Base for shell commands that act on one task execution. execute checks that the required
 * execution-id argument is a UUID, finds the matching entry in the injected execution store, and
 * passes it to the subclass's executeInternal. A blank, malformed or unknown id ends the command
 * with a CommandException instead.
 */
package org.talend.ipaas.rt.deployment.agent.command;

import java.util.Optional;
import java.util.UUID;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Argument;
import org.apache.karaf.shell.api.action.Completion;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.support.CommandException;
import org.apache.karaf.shell.support.ansi.SimpleAnsi;
import org.talend.ipaas.engine.ExecutionInfoStore;
import org.talend.ipaas.engine.FlowDeployInfo;

public abstract class AbstractExecutionAction extends AbstractSystemOutputAction implements Action {

	@Argument(index = 0, name = "execution-id", description = "task execution id", required = true)
	@Completion(CompleterExecutionId.class)
	String executionId;

	@Reference
	ExecutionInfoStore executionInfoStore;

	@Override
	public Object execute() throws Exception {
		validateExecutionId();

		executionId = executionId.trim();
		// Scans every known execution in turn; the first one whose flow execution id equals the
		// trimmed argument is used.
		Optional<FlowDeployInfo> taskInfoOpt = executionInfoStore.getAllExecutionsInfo().stream()
				.filter(task -> executionId.equals(task.getFlowExecutionId())).findFirst();
		if (!taskInfoOpt.isPresent()) {
			throw new CommandException(SimpleAnsi.COLOR_DEFAULT + "cannot find task execution by specified id - " + executionId);
		}

		executeInternal(taskInfoOpt.get());
		return null;
	}

	abstract void executeInternal(FlowDeployInfo taskInfo);

	private void validateExecutionId() throws CommandException {
		if (null == executionId || executionId.trim().isEmpty()) {
			throw new CommandException(SimpleAnsi.COLOR_DEFAULT + "execution id is not specified.");
		}

		executionId = executionId.trim();
		try {
			// The id is parsed only to reject values that are not UUID-shaped; the parsed result
			// is discarded.
			UUID.fromString(executionId);
		} catch (Exception e) {
			throw new CommandException(SimpleAnsi.COLOR_DEFAULT + "invalid execution id format.");
		}
	}
}
