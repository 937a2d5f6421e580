/*
 * Sample route for the ESB runner's tests and tries (deployed as a KAR into the runtime container):
 * it reads its context from the configuration pid "sample-route" and logs one line every 5 seconds
 * with the greeting of that context.
 */
package org.talend.ipaas.stub.route;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.service.cm.ManagedService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SampleRoute implements BundleActivator, ManagedService {

    private static final Logger LOG = LoggerFactory.getLogger(SampleRoute.class);

    private volatile Dictionary<String, ?> context;

    private ScheduledExecutorService timer;

    @Override
    public void start(BundleContext bundleContext) {
        Dictionary<String, Object> properties = new Hashtable<>();
        properties.put(Constants.SERVICE_PID, "sample-route");
        bundleContext.registerService(ManagedService.class, this, properties);
        timer = Executors.newSingleThreadScheduledExecutor();
        timer.scheduleAtFixedRate(() -> LOG.info("sample-route: {} (context {})",
                get("greeting"), get("context")), 0, 5, TimeUnit.SECONDS);
    }

    @Override
    public void stop(BundleContext bundleContext) {
        timer.shutdownNow();
    }

    @Override
    public void updated(Dictionary<String, ?> properties) {
        context = properties;
    }

    private Object get(String key) {
        Dictionary<String, ?> current = context;
        return current == null ? null : current.get(key);
    }
}
