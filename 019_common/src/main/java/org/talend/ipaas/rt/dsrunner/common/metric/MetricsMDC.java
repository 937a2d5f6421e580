/*
 * Constants-only holder; the private constructor prevents instantiation.
 */
package org.talend.ipaas.rt.dsrunner.common.metric;

public final class MetricsMDC {
    public static final String METRICS_CATEGORY = "metrics";
    public static final String METRICS_MAGIC = "33";
    
    private MetricsMDC() {};
}
