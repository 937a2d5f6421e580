/*
 * Checks that the dispatcher guards an OSGi execution while the runner's start is still in
 * progress. The mocked runner's start blocks on a latch, and meanwhile a stop is refused, a
 * repeated start answers with the runner's current state, and the execution stays tracked. Two
 * latches order the threads: the checks begin only after the start has entered the runner, and
 * that start returns only after the checks are done.
 */
package org.talend.ipaas.rt.dsrunner.impl;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;
import org.talend.ipaas.engine.FlowDeployInfo;
import org.talend.ipaas.model.metadata.artifact.ArtifactType;
import org.talend.ipaas.rt.dsrunner.common.ESBArtifactRunner;
import org.talend.ipaas.rt.dsrunner.common.ExecutionState;
import org.talend.ipaas.rt.dsrunner.common.StateReport;

class DsRunnerDispatcherTest {

    @Test
    void whileAnExecutionStartsItIsNeitherStoppedNorStartedAgain() throws Exception {
        ESBArtifactRunner osgiRunner = mock(ESBArtifactRunner.class);
        StateReportImpl running = new StateReportImpl();
        running.setExecutionState(ExecutionState.RUNNING);
        CountDownLatch starting = new CountDownLatch(1);
        CountDownLatch deployed = new CountDownLatch(1);
        // The answer signals that the start has reached the runner, then blocks until the test
        // releases it, so every check below runs while the first start is still in progress.
        when(osgiRunner.startExecution(any(), any(), any(), any(), any())).thenAnswer(call -> {
            starting.countDown();
            deployed.await();
            return running;
        });
        when(osgiRunner.getCurrentState(eq("te-1"), any())).thenReturn(running);
        DsRunnerDispatcher dispatcher = new DsRunnerDispatcher();
        dispatcher.setOsgiRunner(osgiRunner);
        dispatcher.setMicroserviceRunner(mock(ESBArtifactRunner.class));
        FlowDeployInfo route = new FlowDeployInfo();
        route.setFlowExecutionId("te-1");
        route.setArtifactType(ArtifactType.OSGI);

        // The first start runs on the common pool; run on the test thread, it would block on the
        // latch with nothing left to release it.
        CompletableFuture<StateReport> first = CompletableFuture.supplyAsync(
                () -> dispatcher.startExecution(route, "Default", null, null, null));
        // Without this wait the checks could run before the dispatcher tracks the execution.
        starting.await();
        assertThrows(IllegalStateException.class, () -> dispatcher.stopExecution("te-1", null));
        // A second start of the same execution must answer with the runner's current state instead
        // of starting again.
        assertSame(running, dispatcher.startExecution(route, "Default", null, null, null));
        // the runner has no state yet: the execution stays tracked
        when(osgiRunner.getCurrentState(eq("te-1"), any())).thenReturn(null);
        assertNull(dispatcher.startExecution(route, "Default", null, null, null));
        assertTrue(dispatcher.hasState("te-1"));
        // Releases the blocked first start.
        deployed.countDown();

        assertSame(running, first.get());
        // Exactly one start reaches the runner, so neither repeated start above was forwarded.
        verify(osgiRunner, times(1)).startExecution(any(), any(), any(), any(), any());
    }
}
