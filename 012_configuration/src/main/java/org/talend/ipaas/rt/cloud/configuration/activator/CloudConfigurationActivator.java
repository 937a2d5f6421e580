/*
 * Picks a cloud configuration plugin from the talend.cloud.environment system property when the
 * bundle starts. If one applies, it pushes that plugin's settings into each ConfigurationAdmin
 * service reported by an OSGi ServiceTracker. The plugin is built in start, so its data is read
 * and parsed before any ConfigurationAdmin is needed. The tracker then calls setConfigurations
 * once when a service is added and again whenever that service's registration is modified. stop
 * closes the tracker, which stays null when no plugin was chosen.
 */
package org.talend.ipaas.rt.cloud.configuration.activator;

import java.util.Locale;
import java.util.logging.Logger;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.talend.ipaas.rt.cloud.configuration.plugin.BaseEnvironmentConfigurationPlugin;
import org.talend.ipaas.rt.cloud.configuration.plugin.aws.AwsUserDataConfigurationPlugin;
import org.talend.ipaas.rt.cloud.configuration.plugin.az.AzureCustomDataConfigurationPlugin;

public class CloudConfigurationActivator implements BundleActivator {

    /**
     * Only set when a plugin was selected; stop relies on its null check for the other case.
     */
    private ServiceTracker<ConfigurationAdmin, ConfigurationAdmin> configAdminTracker;

    @Override
    public void start(final BundleContext bundleContext) {
        // Building the plugin loads its data at once, so for Azure this call can hold up start
        // while the custom data file is awaited.
        final BaseEnvironmentConfigurationPlugin plugin = getPlugin();

        final Logger logger = Logger.getLogger(CloudConfigurationActivator.class.getName());

        logger.info("Selected plugin: " + plugin);

        // With no matching environment nothing is tracked, and the bundle does nothing further.
        if (plugin == null) {
            return;
        }

        configAdminTracker =
                new ServiceTracker<>(bundleContext,
                        ConfigurationAdmin.class,
                        new ServiceTrackerCustomizer<ConfigurationAdmin, ConfigurationAdmin>() {

                            @Override
                            public ConfigurationAdmin addingService(final ServiceReference<ConfigurationAdmin> reference) {
                                final ConfigurationAdmin configurationAdmin = bundleContext.getService(reference);
                                logger.info("ConfigurationAdmin provided, initializing the configuration");
                                plugin.setConfigurations(configurationAdmin);
                                return configurationAdmin;
                            }

                            @Override
                            public void modifiedService(final ServiceReference<ConfigurationAdmin> reference,
                                    final ConfigurationAdmin service) {
                                logger.info("ConfigurationAdmin modified, re-initializing the configuration");
                                plugin.setConfigurations(service);
                            }

                            @Override
                            public void removedService(final ServiceReference<ConfigurationAdmin> reference,
                                    final ConfigurationAdmin service) {
                                // no-op
                            }
                        });
        // Opening makes the tracker call addingService for a ConfigurationAdmin that is already
        // registered, as well as for any registered later.
        configAdminTracker.open();
    }

    private BaseEnvironmentConfigurationPlugin getPlugin() {
        // Lower-casing with Locale.ROOT lets "AWS" or "Azure" match; the "-" default matches no
        // case, so an unset property ends in the default branch.
        final String env = System.getProperty("talend.cloud.environment", "-").toLowerCase(Locale.ROOT);
        switch (env) {
        case "aws":
        case "amazon":
            return new AwsUserDataConfigurationPlugin();
        case "az":
        case "azure":
            return new AzureCustomDataConfigurationPlugin();
        default:
            Logger.getLogger(CloudConfigurationActivator.class.getName()).info("No cloud configuration");
            return null;
        }
    }

    @Override
    public void stop(final BundleContext bundleContext) {
        if (configAdminTracker != null) {
            configAdminTracker.close();
        }
    }
}
