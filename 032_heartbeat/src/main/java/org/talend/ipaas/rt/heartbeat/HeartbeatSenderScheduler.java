/*
 * Runs a HeartbeatProcessor repeatedly on one background thread. init must come before
 * startHeartbeat, because scheduling uses the executor that init creates. startHeartbeat runs
 * processHeartbeat at once and then every getInterval seconds, and ignores later calls once a
 * schedule exists. destroy shuts the executor down.
 */
package org.talend.ipaas.rt.heartbeat;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.ipaas.rt.flow.container.HeartbeatLauncher;
import org.talend.ipaas.rt.flow.container.HeartbeatProcessor;

public class HeartbeatSenderScheduler implements HeartbeatLauncher, Runnable {
    private static final Logger LOG = LoggerFactory.getLogger(HeartbeatSenderScheduler.class);

    private HeartbeatProcessor heartbeatProcessor;

    private ScheduledExecutorService scheduledExecutorService;

    private transient ScheduledFuture<?> scheduledFuture;

    public void setHeartbeatProcessor(HeartbeatProcessor heartbeatProcessor) {
        this.heartbeatProcessor = heartbeatProcessor;
    }
    
    public void init() {
        scheduledExecutorService = Executors.newScheduledThreadPool(1);
    }

    public void destroy() {
        scheduledExecutorService.shutdown();
    }

    public void startHeartbeat() {
        if (scheduledFuture == null) {
            LOG.info("Heartbeat sending interval is {} seconds.", heartbeatProcessor.getInterval());
            schedule(0);
        } else {
            LOG.info("Heartbeat timer is already started.");
        }
    }

    @Override
    public void run() {
        // Catching here matters because scheduleWithFixedDelay stops all later runs once a run
        // throws, so one failed heartbeat would end them all.
        try {
            heartbeatProcessor.processHeartbeat();
        } catch (Exception e) {
            LOG.warn("Error happened on heartbeat", e);
        }
    }

    private void schedule(long initialDelay) {
        // The delay counts from the end of one run to the start of the next, so a 2-second run
        // with a 30-second interval repeats every 32 seconds.
        scheduledFuture = this.scheduledExecutorService.scheduleWithFixedDelay(this, initialDelay, heartbeatProcessor.getInterval(), TimeUnit.SECONDS);
    }

}
