/*
 * Selects how getTimerFunc in RetryAction scales the delay per attempt.
 */
package org.talend.ipaas.rt.common.retry;

public enum TimerType {
    LINEAR,
    PROGRESSIVE,
    EXPONENTIAL
}
