package org.talend.ipaas.engine.observability.re;

/**
 * <p>In charge of Talend internal OMC client lifecycle, i.e. {@see GenericOMCClient},
 * and we assume that an OMC client is unique inside an appliance -> JVM </p>
 * <p>There is by default a {@see MetricsClientManager} in core "{engine}-configuration-runtime"
 * depending on appliance that handles it:
 * <ul>
 *   <li>To be handled, an appliance must declare itself via {@see MetricsClientOwner} interface. </li>
 *   <li>The first appliance which declares itself as Owner will trigger the manager to start OMC client,
 *   given by {@link org.talend.ipaas.engine.observability.ObservabilityService MetricsClientConfigurationProvider}, in charge of building client configuration.</li>
 *   <li>The last appliance which unsubscribes itself from the {@see MetricsClientManager} will trigger the
 *   OMC client shutdown.</li>
 * </ul>
 * </p>
 * <p>Any configuration updates inside OMC properties supported by the {@see MetricsClientManager} will result in a
 * OMC client restart. {@see MetricsClientProperties}</p>
 * <p><b>Note</b>: @Bean depending on appliance could get multiple instances from Spring context, so this object should be
 * maintained as a singleton.</p>
 */
public interface MetricsClientManager {

    /**
     * @param clientOwner - appliance which uses the manager and needs to be notified about client lifecycle. Update
     *                    in configuration results in {@see MetricsClientOwner#updateMetricsClient} call.
     */
     void registerMetricsClientOwner(MetricsClientOwner clientOwner);


    /**
     * @param clientOwner - after unregistering, an appliance is not notified about client lifecycle.
     */
    void unregisterMetricsClientOwner(MetricsClientOwner clientOwner);


    /**
     * Forces a client restart even if nothing has changed from a global enablement point of view. It may be useful when only appliance
     * properties (for instance job info keys) changed.
     */
    void updateMetricsClient();
}
