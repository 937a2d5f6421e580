/*
 * Implements the tre:graceful-shutdown shell command. It stops the deployer from taking new deploy
 * events, pauses, and lists the executions still in the store. If any exist, it waits the
 * requested number of minutes, kills the job executions that remain and pauses again. It then
 * halts the Karaf system. The list and kill steps reuse ExecutionsListAction and
 * ExecutionKillAction instances created by hand.
 */
package org.talend.ipaas.rt.deployment.agent.command;

import java.util.Collection;
import java.util.stream.Collectors;

import org.apache.karaf.shell.api.action.Action;
import org.apache.karaf.shell.api.action.Argument;
import org.apache.karaf.shell.api.action.Command;
import org.apache.karaf.shell.api.action.lifecycle.Reference;
import org.apache.karaf.shell.api.action.lifecycle.Service;
import org.apache.karaf.shell.support.CommandException;
import org.apache.karaf.shell.support.ansi.SimpleAnsi;
import org.apache.karaf.system.SystemService;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.talend.ipaas.engine.ExecutionInfoStore;
import org.talend.ipaas.engine.FlowDeployInfo;
import org.talend.ipaas.rt.deployment.agent.FlowDeployer;

@Service
@Command(scope = "tre", name = "graceful-shutdown", description = "engine graceful shutdown")
public class GracefulShutdownAction extends AbstractSystemOutputAction implements Action {

	private static final Logger LOG = LogManager.getLogger(GracefulShutdownAction.class);

	/**
	 * Fixed pauses in seconds: the first after deploy events are stopped, the second after the
	 * remaining job executions are killed.
	 */
	int sleepAfterStopDeployEventsProcessingSeconds = 5;
	int sleepAfterTerminatingJobDeploymentsSeconds = 10;

	/**
	 * Given in whole minutes. Zero skips the wait but still runs the kill step on whatever was
	 * listed.
	 */
	@Argument(index = 0, name = "delay-minutes", description = "shutdown delay", required = true)
	int delay;

	@Reference
	FlowDeployer deployer;

	@Reference
	ExecutionInfoStore executionInfoStore;

	@Reference
	SystemService systemService;

	@Override
	public Object execute() throws Exception {
		if (delay < 0) {
			throw new CommandException(SimpleAnsi.COLOR_DEFAULT + "shutdown delay cannot be negative.");
		}

		// Pluralised for messages, so 1 gives "1 minute", while 0 or 5 give "0 minutes" or "5
		// minutes".
		String delayString = delay + " minute" + (1 == delay ? "" : "s");

		//stop task deployments processing first
		deployer.stopDeployEventsProcessing();
		LOG.info("{}: engine graceful shutdown with {} delay is started", COMMAND_LOG_PREFIX, delayString);
		printMessage(SimpleAnsi.COLOR_YELLOW + "engine graceful shutdown with " + delayString + " delay is started"
				+ SimpleAnsi.COLOR_DEFAULT);
		printEmptyLine();
		sleep(sleepAfterStopDeployEventsProcessingSeconds);

		Collection<FlowDeployInfo> performingDeployments = executionInfoStore.getAllExecutionsInfo();
		if (!performingDeployments.isEmpty()) {
			printMessage(SimpleAnsi.COLOR_DEFAULT + "list of the tasks deployed on engine:");
		}
		// The new instance has no injected store. That works because executeInternal only uses the
		// collection passed in; an empty collection prints the no-executions notice.
		ExecutionsListAction executionsList = new ExecutionsListAction();
		executionsList.executeInternal(performingDeployments);

		//is there anything to wait for e.g. pending or executing deployments
		if (!performingDeployments.isEmpty()) {
			LOG.info("{}: waiting for {}...", COMMAND_LOG_PREFIX, delayString);
			printMessage(SimpleAnsi.COLOR_GREEN + "waiting for " + delayString + "..." + SimpleAnsi.COLOR_DEFAULT);
			printEmptyLine();
			// Minutes are converted to seconds, so a delay of 2 sleeps 120 seconds before the
			// store is read again.
			sleep(delay * 60);
			Collection<FlowDeployInfo> remainDeployments = executionInfoStore.getAllExecutionsInfo();
			if (!remainDeployments.isEmpty()) {
				printMessage(SimpleAnsi.COLOR_DEFAULT + "list of the tasks still deployed on engine:");
			}
			executionsList.executeInternal(remainDeployments);

			// Only non-ESB executions are terminated here; ESB executions that are still deployed
			// are left to the halt.
			Collection<FlowDeployInfo> remainJobDeployments = remainDeployments.stream().filter(i -> !i.isESB()).collect(Collectors.toList());

			if (!remainJobDeployments.isEmpty()) {
				LOG.info("{}: handle still deployed job tasks executions...", COMMAND_LOG_PREFIX);
				printMessage(SimpleAnsi.COLOR_YELLOW + "handle still deployed job tasks executions..." + SimpleAnsi.COLOR_DEFAULT);
				printEmptyLine();

				ExecutionKillAction executionKill = new ExecutionKillAction(); //manual di
				executionKill.setDeployer(deployer);

				for (FlowDeployInfo deployInfo : remainJobDeployments) {
					executionKill.executeInternal(deployInfo);
				}
				sleep(sleepAfterTerminatingJobDeploymentsSeconds);
			}
		}

		LOG.info("{}: shutting down engine now...", COMMAND_LOG_PREFIX);
		printMessage(SimpleAnsi.COLOR_YELLOW + "shutting down engine now..." + SimpleAnsi.COLOR_DEFAULT);

		// Requests an immediate halt from Karaf's SystemService.
		systemService.halt("now");

		printEmptyLine();
		return null;
	}

	/**
	 * An interrupt cuts the pause short and restores the interrupt flag. The restored flag makes
	 * every later sleep in this command return at once, so the shutdown sequence still runs
	 * through to the halt.
	 */
	private void sleep(int seconds) {
		try {
			Thread.sleep(seconds * 1000L);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
