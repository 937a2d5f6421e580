/*
 * Single-operation contract for gathering metrics, allowed to throw any exception.
 */
package org.talend.ipaas.rt.dsrunner.common;

public interface MetricsCollector {

    void collectMetrics() throws Exception;

}
