/*
 * Counts events on a pause topic and a resume topic, and reports a pause while pauses outnumber
 * resumes. It does not pause if the collector configuration's disableLogPause property is true.
 * That property is read through ConfigurationAdmin at most once per cacheExpirationTime seconds.
 */
package org.talend.ipaas.rt.dsrunner.log.collector.handlers;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PauseEventHandler implements EventHandler {

    private static final Logger LOG = LoggerFactory.getLogger(PauseEventHandler.class);

    private final AtomicBoolean disableLogs = new AtomicBoolean(false);
    private final AtomicInteger lastTimeConfigRead = new AtomicInteger(0);
    private final AtomicInteger nbLock = new AtomicInteger(0);

    /**
     * Seconds between configuration reads; 60 unless setCacheExpirationTime changes it.
     */
    private int cacheExpirationTime = 60;
    private ConfigurationAdmin configurationAdmin;

    public void handleEvent(Event event) {
        if (event.getTopic().equals("org/talend/ipaas/rt/log_collector/pause")) {
            nbLock.incrementAndGet();
        } else if (event.getTopic().equals("org/talend/ipaas/rt/log_collector/resume")) {
            // Unmatched resumes can push the count below zero, and then extra pauses are needed
            // before shouldPause turns true.
            nbLock.decrementAndGet();
        }
    }

    public boolean shouldPause() {
        return nbLock.get() > 0 && !isDisabledByConfiguration();
    }

    private boolean isDisabledByConfiguration() {
        boolean result = false;
        final int now = (int) (System.currentTimeMillis() / 1000);
        // The stamp starts at 0, so the first call reads the configuration. E.g. a read at second
        // 1000 with a 60-second expiry: calls up to second 1059 use the cached flag.
        if (now - lastTimeConfigRead.get() < cacheExpirationTime) {
            result = disableLogs.get();
        } else {
            String configPid = "org.talend.ipaas.rt.dsrunner.log.collector";
            // Stamped before the read, so a missing configuration or an IOException returns false
            // now and keeps the old cached flag for the next interval.
            lastTimeConfigRead.set(now);
            try {
                Configuration cfg = configurationAdmin.getConfiguration(configPid);
                if (cfg != null && cfg.getProperties() != null) {
                    Object pause = cfg.getProperties().get("disableLogPause");
                    result = Boolean.parseBoolean(String.valueOf(pause));
                    disableLogs.set(result);
                }
            } catch (IOException e) {
                LOG.warn("Exception Caught while reading configuration", e);
            }
        }
        return result;
    }

    public void setConfigurationAdmin(ConfigurationAdmin cfg) {
        this.configurationAdmin = cfg;
    }

    public void setCacheExpirationTime(int time) {
        this.cacheExpirationTime = time;
    }
}
