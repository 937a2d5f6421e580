/*
 * Relays job lifecycle callbacks to a LogsReactor, writing an info log line for each before
 * forwarding the same ids. The reactor field starts null, so setLogsReactor must be called before
 * any callback arrives.
 */
package org.talend.ipaas.rt.logs;

import java.time.ZonedDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.rt.flow.container.JobExecutionLifecycle;

public class JobExecutionLifecycleListener implements JobExecutionLifecycle {

    private static final Logger LOG = LoggerFactory.getLogger(JobExecutionLifecycleListener.class);

    private LogsReactor logsReactor;

    public void setLogsReactor(LogsReactor logsReactor) {
        this.logsReactor = logsReactor;
    }

    @Override
    public void jobIsStarting(final String accountId, final String taskId, final String taskExecutionId, ZonedDateTime startTime) {
        LOG.info("job is starting - {} {} {} {}", accountId, taskId, taskExecutionId, startTime);

        logsReactor.jobIsStarting(accountId, taskId, taskExecutionId, startTime);
    }

    @Override
    public void jobIsFinished(final String accountId, final String taskId, final String taskExecutionId) {
        LOG.info("job is finished - {} {} {}", accountId, taskId, taskExecutionId);

        logsReactor.jobIsFinished(accountId, taskId, taskExecutionId);
    }

    @Override
    public void logsSentFromJobToRemoteEngine(String accountId, String taskId, String taskExecutionId) {
        LOG.info("logs are sent - {} {} {}", accountId, taskId, taskExecutionId);

        // The notice that the job has sent its logs to the remote engine is passed on as the
        // reactor's logsAreFinished, which is separate from jobIsFinished above.
        logsReactor.logsAreFinished(accountId, taskId, taskExecutionId);
    }
}
