/*
 * Tests RetryAction's blocking retry loop against an action that throws IllegalStateException on
 * its first N calls and then returns "done". The calls are counted in a shared AtomicInteger. Each
 * test starts from failingTimes, adds a retry count and the throwable type that may be retried,
 * then reads the counter to see how many attempts ran.
 */
package org.talend.ipaas.rt.common.retry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

public class RetryActionTest {

    /**
     * JUnit makes a new test instance for each method, so every test starts this counter at zero;
     * each failure message carries the attempt number it was thrown on.
     */
    private final AtomicInteger attempts = new AtomicInteger();

    private RetryAction.RetryActionBuilder<String> failingTimes(int failures) {
        // A zero backoff with jitter off lets the retries follow one another at once, so the tests
        // do not sleep between attempts.
        return RetryAction.<String>builder().backoffSec(0).jitter(false).action(() -> {
            if (attempts.incrementAndGet() <= failures) {
                throw new IllegalStateException("failure " + attempts.get());
            }
            return "done";
        });
    }

    @Test
    public void retriesUntilTheActionSucceeds() {
        assertEquals("done", failingTimes(2).retryCount(3).throwable(IllegalStateException.class).build().doWithRetryBlocking());
        assertEquals(3, attempts.get());
    }

    @Test
    public void givesUpAfterRetryCountAndRethrowsTheLastError() {
        RetryAction<String> action = failingTimes(10).retryCount(2).throwable(IllegalStateException.class).build();

        IllegalStateException e = assertThrows(IllegalStateException.class, action::doWithRetryBlocking);
        // With retryCount 2 the test expects the first call plus two retries, all three failing:
        // the error of the third call, "failure 3", is the one rethrown.
        assertEquals("failure 3", e.getMessage());
        assertEquals(3, attempts.get());
    }

    @Test
    public void doesNotRetryAnErrorOfAnotherType() {
        RetryAction<String> action = failingTimes(10).retryCount(5).throwable(IOException.class).build();

        assertThrows(IllegalStateException.class, action::doWithRetryBlocking);
        // IllegalStateException is not the configured IOException, so the test expects the first
        // failure to end the loop after a single attempt.
        assertEquals(1, attempts.get());
    }
}
