/*
 * Sends heartbeats from a single-thread scheduled executor, passing each beat to the injected
 * HeartbeatProcessor and using its interval, in seconds, as the fixed delay. The processor must be
 * set and init called before either start method, because both read them.
 * updateContainerStatistics cancels the current schedule without interrupting a running beat, runs
 * one beat now and schedules the next after a full interval.
 */
package org.talend.ipaas.rt.flow.container.heartbeat;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.rt.flow.container.ContainerStatusUpdateTrigger;
import org.talend.ipaas.rt.flow.container.HeartbeatLauncher;
import org.talend.ipaas.rt.flow.container.HeartbeatProcessor;

public class HeartbeatSender implements ContainerStatusUpdateTrigger, HeartbeatLauncher, Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(HeartbeatSender.class);

    private HeartbeatProcessor heartbeatProcessor;

    private ScheduledExecutorService scheduledExecutorService;

    private transient ScheduledFuture<?> scheduledFuture;

    public void setHeartbeatProcessor(HeartbeatProcessor heartbeatProcessor) {
        this.heartbeatProcessor = heartbeatProcessor;
    }

    public void init() {
        // With one thread, the immediate beat and the periodic beats run one after another, never
        // at the same time.
        scheduledExecutorService = Executors.newScheduledThreadPool(1);
    }

    public void destroy() {
        scheduledExecutorService.shutdown();
    }

    @Override
    public void startHeartbeat() {
        if (scheduledFuture == null) {
            LOG.info("Heartbeat sending interval is {} seconds.", heartbeatProcessor.getInterval());
            schedule(0L);
        } else {
            LOG.info("Heartbeat timer is already started.");
        }
    }

    @Override
    public void updateContainerStatistics() {
        if (null != scheduledFuture) {
            boolean result = scheduledFuture.cancel(false);
            LOG.info("Heartbeat scheduler canceled with status {}", result);
        }
        // send a heartbeat right away, then restart the periodic schedule after a full interval
        scheduledExecutorService.execute(this);
        schedule(heartbeatProcessor.getInterval());
    }

    @Override
    public void run() {
        heartbeatProcessor.processHeartbeat();
    }

    private void schedule(long initialDelay) {
        // The delay counts from the end of each beat, so an interval of 30 with no initial delay
        // runs at once and then 30 seconds after each beat ends.
        scheduledFuture = scheduledExecutorService.scheduleWithFixedDelay(this, initialDelay,
                heartbeatProcessor.getInterval(), TimeUnit.SECONDS);
    }
}
