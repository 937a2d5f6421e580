package org.talend.ipaas.engine.observability.re;

/**
 * <p>Appliance which uses OMC client need to implement this interface and register itself as owner inside a {@see MetricsClientManager}</p>
 * <p>The MetricsClientManager assumes that every appliance uses the same configuration,
 * thus its lifecycle has to be aligned with any appliance which uses {@see MetricsClientManager}</p>
 */
public interface MetricsClientOwner {

     /**
      * Called whenever MetricsClientManager detects that at least one appliances is subscribed
      * and the client has to be started.
      */
     void startMetricsClient();


     /**
      * Called whenever MetricsClientManager detects that all appliances that uses it have unsubscribed,
      * then the client has to be shuted down.
      */
     void shutdownMetricsClient();


     /**
      * Called whenever MetricsClientManager detects an update inside OMC configuration.
      */
     void updateMetricsClient();

}
