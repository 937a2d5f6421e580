/*
 * Mutable snapshot of a microservice's Camel route counters: completed, failed and total exchanges
 * plus last and mean processing times. Every value is a long that stays 0 until set, and toString
 * renders each one as a bracketed Name:value pair for logging.
 */
package org.talend.ipaas.rt.dsrunner.common.metric;

/**
 * contains route metrics of a microservice.
 *
 */
public class RouteMetrics implements Metrics
{

    private long routeExchangesCompleted;
    private long routeExchangesFailed;
    /**
     * Nothing here ties the total to completed plus failed; each counter is stored exactly as
     * given.
     */
    private long routeExchangesTotal;
    private long routeLastProcessingTime;
    /**
     * Stored in whatever unit the caller supplies, since the class does no conversion.
     */
    private long routeMeanProcessingTime;

    public long getRouteExchangesCompleted()
    {
        return routeExchangesCompleted;
    }

    public void setRouteExchangesCompleted(long routeExchangesCompleted)
    {
        this.routeExchangesCompleted = routeExchangesCompleted;
    }

    public long getRouteExchangesFailed()
    {
        return routeExchangesFailed;
    }

    public void setRouteExchangesFailed(long routeExchangesFailed)
    {
        this.routeExchangesFailed = routeExchangesFailed;
    }

    public long getRouteExchangesTotal()
    {
        return routeExchangesTotal;
    }

    public void setRouteExchangesTotal(long routeExchangesTotal)
    {
        this.routeExchangesTotal = routeExchangesTotal;
    }

    public long getRouteLastProcessingTime()
    {
        return routeLastProcessingTime;
    }

    public void setRouteLastProcessingTime(long routeLastProcessingTime)
    {
        this.routeLastProcessingTime = routeLastProcessingTime;
    }

    public long getRouteMeanProcessingTime()
    {
        return routeMeanProcessingTime;
    }

    public void setRouteMeanProcessingTime(long routeMeanProcessingTime)
    {
        this.routeMeanProcessingTime = routeMeanProcessingTime;
    }

    @Override
    public String toString()
    {
        // Reads through the getters rather than the fields, so a subclass overriding them changes
        // this output.
        StringBuilder sb = new StringBuilder();
        // For example, with completed 5, failed 1, total 6 and both times 0 the result is
        // [RouteExchangesCompleted:5][RouteExchangesFailed:1][RouteExchangesTotal:6][RouteLastProcessingTime:0][RouteMeanProcessingTime:0].
        sb.append("[").append("RouteExchangesCompleted").append(":").append(getRouteExchangesCompleted()).append("]");
        sb.append("[").append("RouteExchangesFailed").append(":").append(getRouteExchangesFailed()).append("]");
        sb.append("[").append("RouteExchangesTotal").append(":").append(getRouteExchangesTotal()).append("]");
        sb.append("[").append("RouteLastProcessingTime").append(":").append(getRouteLastProcessingTime()).append("]");
        sb.append("[").append("RouteMeanProcessingTime").append(":").append(getRouteMeanProcessingTime()).append("]");

        return sb.toString();
    }
}
