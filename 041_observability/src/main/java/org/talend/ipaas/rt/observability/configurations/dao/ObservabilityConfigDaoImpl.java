/*
 * Reads and writes the main observability settings stored under one Configuration Admin pid,
 * converting between ObservabilityConfig and a dictionary. Both methods are synchronized on the
 * instance, so a read cannot interleave with a write made through this object. Any failure is
 * wrapped in ObservabilityConfigurationException.
 */
package org.talend.ipaas.rt.observability.configurations.dao;

import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.observability.common.configuration.dao.ObservabilityConfigDao;
import org.talend.observability.common.model.ObservabilityConfig;
import org.talend.observability.common.model.exception.ObservabilityConfigurationException;

public class ObservabilityConfigDaoImpl implements ObservabilityConfigDao {

    private static final Logger log = LoggerFactory.getLogger(ObservabilityConfigDaoImpl.class);

    private ConfigurationAdmin configurationAdmin;

    @Override
    public synchronized void updateProperties(ObservabilityConfig config) {
        try {
            log.info("Updating {} with {}", "org.talend.ipaas.rt.observability", config);
            Configuration configuration = configurationAdmin.getConfiguration("org.talend.ipaas.rt.observability");
            // update replaces the whole stored dictionary and makes Configuration Admin notify the
            // listeners of this pid.
            configuration.update(config.toDictionary());
        } catch (Exception e) {
            throw new ObservabilityConfigurationException("org.talend.ipaas.rt.observability" + "configurations wasn't applied", e);
        }
    }

    @Override
    public synchronized ObservabilityConfig getConfig() {
        try {
            Configuration configuration = configurationAdmin.getConfiguration("org.talend.ipaas.rt.observability");
            // For a configuration never updated, the properties are null and are passed to the
            // constructor as they are.
            return new ObservabilityConfig(configuration.getProperties());
        } catch (Exception e) {
            throw new ObservabilityConfigurationException("org.talend.ipaas.rt.observability" + "configurations wasn't retrieved", e);
        }
    }

    public void setConfigurationAdmin(ConfigurationAdmin configurationAdmin) {
        this.configurationAdmin = configurationAdmin;
    }
}
