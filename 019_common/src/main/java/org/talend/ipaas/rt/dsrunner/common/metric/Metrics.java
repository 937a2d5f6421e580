package org.talend.ipaas.rt.dsrunner.common.metric;

public interface Metrics {
    
    /**
     * Names of exported metrics; ds_ entries are data service counters and rates, route_ entries
     * mirror RouteMetrics fields.
     */
    public enum MetricsName {
        /*
         * ds_Count as touched by one (1) Microservice instance
         */
        ds_Count,
        /*
         * ds_OneMinuteRate as touched by one (1) Microservice instance
         */
        ds_OneMinuteRate,
        /*
         * ds_FiveMinuteRate as touched by one (1) Microservice instance
         */
        ds_FiveMinuteRate,
        /*
         * ds_FifteenMinuteRate as touched by one (1) Microservice instance
         */
        ds_FifteenMinuteRate,
        /*
         * Route Exchanges Completed
         */
        route_ExchangesCompleted,
        /*
         * Route Exchanges Failed
         */
        route_ExchangesFailed,
        /*
         * Route Exchanges Total
         */
        route_ExchangesTotal,
        /*
         * Route Last Processing Time
         */
        route_LastProcessingTime,
        /*
         * Route Mean Processing Time
         */
        route_MeanProcessingTime;
    }

}
