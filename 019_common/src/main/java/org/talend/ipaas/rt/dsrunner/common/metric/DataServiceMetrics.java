/*
 * Holds one service's request count and its one-, five- and fifteen-minute rates as plain mutable
 * fields, filled through the setters and printed by toString.
 */
package org.talend.ipaas.rt.dsrunner.common.metric;

/**
 * contains data service (CXF) metrics of a service: the request count and its rates.
 *
 */
public class DataServiceMetrics implements Metrics
{

    /**
     * All four fields start at zero, so an unfilled instance prints
     * "[Count:0][OneMinuteRate:0.0][FiveMinuteRate:0.0][FifteenMinuteRate:0.0]".
     */
    private long count;
    private double oneMinuteRate;
    private double fiveMinuteRate;
    private double fifteenMinuteRate;

    public long getCount()
    {
        return count;
    }

    public void setCount(long count)
    {
        this.count = count;
    }

    public double getOneMinuteRate()
    {
        return oneMinuteRate;
    }

    public void setOneMinuteRate(double oneMinuteRate)
    {
        this.oneMinuteRate = oneMinuteRate;
    }

    public double getFiveMinuteRate()
    {
        return fiveMinuteRate;
    }

    public void setFiveMinuteRate(double fiveMinuteRate)
    {
        this.fiveMinuteRate = fiveMinuteRate;
    }

    public double getFifteenMinuteRate()
    {
        return fifteenMinuteRate;
    }

    public void setFifteenMinuteRate(double fifteenMinuteRate)
    {
        this.fifteenMinuteRate = fifteenMinuteRate;
    }

    /**
     * Same form as RouteMetrics: "[Count:5][OneMinuteRate:0.1]..." in a fixed field order.
     */
    @Override
    public String toString()
    {
        // For example, a count of 5 with rates 0.1, 0.2 and 0.3 gives
        // "[Count:5][OneMinuteRate:0.1][FiveMinuteRate:0.2][FifteenMinuteRate:0.3]"; doubles print
        // in Java's default form.
        StringBuilder sb = new StringBuilder();
        sb.append("[").append("Count").append(":").append(getCount()).append("]");
        sb.append("[").append("OneMinuteRate").append(":").append(getOneMinuteRate()).append("]");
        sb.append("[").append("FiveMinuteRate").append(":").append(getFiveMinuteRate()).append("]");
        sb.append("[").append("FifteenMinuteRate").append(":").append(getFifteenMinuteRate()).append("]");

        return sb.toString();
    }
}
