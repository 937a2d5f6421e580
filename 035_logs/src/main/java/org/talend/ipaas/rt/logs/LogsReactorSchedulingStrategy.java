package org.talend.ipaas.rt.logs;

import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

public class LogsReactorSchedulingStrategy {


    /**
     * Compute the end time for logs to process
     *
     * End time is just before the start of the current minute relative to 'now' if seconds < 30
     * End time is just before the half of the current minute relative to 'now' if seconds >= 30
     *
     * Thus, we read all logs falling in previous 30s slot
     *
     * @param now current time
     * @return a time just below to read before.
     */
    public ZonedDateTime getNextEndProcessingTime(final ZonedDateTime now) {
        // With now at 12:00:45 the end is 12:00:29.999999999; at 12:00:10 it is
        // 11:59:59.999999999.
        ZonedDateTime endTime = now.truncatedTo(ChronoUnit.MINUTES).minus(Duration.of(1, ChronoUnit.NANOS));
        // Minutes are split in two 30 second slots; only a slot that has fully ended is read.
        if (now.getSecond() >= 30) {
            endTime = endTime.plusSeconds(30);
        }
        return endTime;
    }
}
