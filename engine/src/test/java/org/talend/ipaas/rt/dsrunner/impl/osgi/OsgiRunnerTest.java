/*
 * Checks that, with recovery enabled, a lookup after init waits for the recovery's logs collector
 * refresh. The mocked refresh sleeps half a second before setting a flag, so the flag is true
 * after hasState only if the lookup waited for the refresh to finish.
 */
package org.talend.ipaas.rt.dsrunner.impl.osgi;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.ipaas.rt.dsrunner.common.LogsCollector;
import org.talend.ipaas.rt.dsrunner.common.trun.TalendRuntimeClient;
import org.talend.ipaas.rt.dsrunner.internal.ConfigHolder;

class OsgiRunnerTest {

    @TempDir
    Path dir;

    @Test
    void aStartWaitsUntilTheRecoveryHasRefreshedTheLogsCollector() throws Exception {
        ConfigHolder config = new ConfigHolder();
        config.setOsgiExecutionDir(dir.toString());
        config.setOsgiRecoveryExecute(true);
        // a slow refresh: one that ends after the start's own refresh would drop the started task's logs
        AtomicBoolean refreshed = new AtomicBoolean();
        LogsCollector logsCollector = mock(LogsCollector.class);
        // The sleep makes a lookup that did not wait observe the flag still false.
        doAnswer(call -> {
            Thread.sleep(500);
            refreshed.set(true);
            return null;
        }).when(logsCollector).refresh(any());
        OsgiRunner runner = new OsgiRunner(config);
        runner.setEsbRuntimeClient(mock(TalendRuntimeClient.class));
        runner.setLogsCollector(logsCollector);
        runner.init();

        // a start first looks its execution up, which waits for the recovery
        assertFalse(runner.hasState("te-1"));
        assertTrue(refreshed.get());
        // Stops what init started, so the runner outlives this test no longer.
        runner.destroy();
    }
}
