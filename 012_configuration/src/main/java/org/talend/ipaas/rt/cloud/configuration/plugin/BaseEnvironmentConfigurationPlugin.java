/*
 * Turns the text supplied by a subclass into OSGi configuration updates. The constructor calls
 * loadData, parses the result as a properties file, renames short keys, prefixes known key
 * families with a [pid]. marker and keeps the result as a string map. setConfigurations then
 * expands the observability shorthand keys in that map and splits every [pid].key name. It groups
 * the values per pid on top of each configuration's current properties and calls update once per
 * configuration. Because the expansion removes the shorthand keys from the shared map, a later
 * call sends only the already expanded keys again.
 */
package org.talend.ipaas.rt.cloud.configuration.plugin;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

public abstract class BaseEnvironmentConfigurationPlugin {
    private final Map<String, String> delegate;

    /**
     * loadData runs from this constructor, so a subclass's version runs before that subclass's own
     * field initializers.
     */
    public BaseEnvironmentConfigurationPlugin() {
        final Properties properties = new Properties();
        properties.putAll(load());
        normalize(properties);
        // Only entries whose key and value are both strings are copied.
        delegate = properties.stringPropertyNames().stream()
                .collect(Collectors.toMap(Function.identity(), properties::getProperty));
    }

    public void setConfigurations(final ConfigurationAdmin configurations) {
        // Empty data means ConfigurationAdmin is never touched.
        if (delegate.isEmpty()) {
            return;
        }

        final Logger logger = Logger.getLogger(getClass().getName());
        final Map<String, Update> updated = new HashMap<>();
        logger.warning("Build Observability properties");
        // The shorthand keys are expanded first so that the keys they produce go through the same
        // pid dispatch below.
        buildObservabilityProperties(PATTERN_OBS_JOBCONTEXT + "jobcontextinfos");
        buildObservabilityProperties(PATTERN_OBS_APPENDERS + "appenders");
        delegate.forEach((k, v) -> {
            if (!k.startsWith("[")) {
                logger.warning("Ignoring key  '" + k + "', it should match the pattern [pid].key");
                return;
            }

            // For "[p].k", endPid is 2 and the key becomes "k"; "[p]." is rejected because 2 + 2
            // is not below its length of 4. The character right after ']' is skipped without being
            // checked.
            final int endPid = k.indexOf(']');
            if (endPid < 0 || endPid + 2 >= k.length()) {
                logger.warning("Ignoring key  '" + k + "', it should match exactly the pattern [pid].key");
                return;
            }

            final String pid = k.substring(1, endPid);
            final String key = k.substring(endPid + 2);
            // Grouping by pid gives each configuration a single update call; an IOException here
            // stops the pass before any update is sent.
            final Update update = updated.computeIfAbsent(pid, cpid -> {
                try {
                    final Configuration config = configurations.getConfiguration(cpid);
                    // Starts from the configuration's current properties, so keys not in the data
                    // are kept; a new configuration has none yet and starts empty.
                    final Dictionary<String, Object> properties = config.getProperties();
                    return new Update(config, properties == null ? new Hashtable<>() : properties);
                } catch (final IOException e) {
                    throw new IllegalStateException(e);
                }
            });
            update.values.put(key, v);
            logger.info("Set '" + key + "' on configuration '" + pid + "' from " + getClass().getSimpleName());
        });

        // A failure while updating one configuration ends the loop, so configurations already
        // updated keep their new values and the rest stay unchanged.
        updated.values().forEach(u -> {
            try {
                u.configuration.update(u.values);
                logger.info("Updated '" + u.configuration.getPid() + "' configuration from " + getClass().getSimpleName());
            } catch (final IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * The result must not be null, since load calls trim on it.
     */
    protected abstract String loadData();

    private Properties load() {
        String userData = loadData();
        // For example "abc123" becomes "remote.engine.pre.authorized.key = abc123"; any value
        // holding '=' is parsed as a properties file.
        // Blank data holds no key and leaves every configuration as it is.
        if (!userData.trim().isEmpty() && !userData.contains("=")) { // no key/value pairs: the whole data is taken as the pre-authorized key
            userData = "remote.engine.pre.authorized.key = " + userData.trim();
        }

        final Properties properties = new Properties();
        try (final Reader reader = new StringReader(userData)) {
            // Properties.load reads the usual properties syntax, so '#' lines are comments and
            // either '=' or ':' separates a key from its value.
            properties.load(reader);
        } catch (final IOException e) {
            throw new IllegalStateException(e);
        }
        return properties;
    }

    private void normalize(final Properties properties) {
        // Renaming comes before prefixing so that renamed keys get their marker: "key=abc" becomes
        // "[preauthorized.key].remote.engine.pre.authorized.key=abc", which setConfigurations
        // splits into pid "preauthorized.key" and key "remote.engine.pre.authorized.key".
        normalizeKey(properties, "key", "remote.engine.pre.authorized.key");
        normalizeKey(properties, "url", "pairing.service.url");

        normalizeService(properties, "remote.engine.", "preauthorized.key");
        normalizeService(properties, "pairing.service.", "org.talend.ipaas.rt.pairing.client");
    }

    private void buildObservabilityProperties(final String propertyName) {
        if (delegate.containsKey(propertyName)) {
            if (propertyName.endsWith("jobcontextinfos")) {
                // A value "a,b" adds "karaf/a" and "karaf/b", both set to "true", on the job
                // context pid; parts are not trimmed, so "a, b" gives "karaf/ b".
                Stream.of(delegate.get(propertyName).split(","))
                        .forEach(element -> delegate.put(PATTERN_OBS_JOBCONTEXT + "karaf/" + element, "true"));
            } else if (propertyName.endsWith("appenders")) {
                buildObservabilityAppenders(delegate.get(propertyName));
            }
            // The shorthand key is dropped in every case, so it is never written to a
            // configuration itself.
            delegate.remove(propertyName);
        }
    }

    private void buildObservabilityAppenders(final String value) {
        // Matching is exact and case-sensitive; "None" and any unknown value add no keys.
        switch (value) {
        case "All":
            delegate.put(PATTERN_OBS_APPENDERS + "omc.apm.enabled", "true");
            delegate.put(PATTERN_OBS_APPENDERS + "omc.appender.rest.enabled", "true");
            delegate.put(PATTERN_OBS_APPENDERS + "omc.appender.prometheus.enabled", "true");
            break;
        case "Prometheus":
            delegate.put(PATTERN_OBS_APPENDERS + "omc.apm.enabled", "true");
            delegate.put(PATTERN_OBS_APPENDERS + "omc.appender.prometheus.enabled", "true");
            break;
        case "REST":
            delegate.put(PATTERN_OBS_APPENDERS + "omc.apm.enabled", "true");
            delegate.put(PATTERN_OBS_APPENDERS + "omc.appender.rest.enabled", "true");
            break;
        case "None":
        default:
            // Do nothing
        }
    }

    private void normalizeKey(final Properties properties, final String oldKey, final String newKey) {
        // The short key is always removed. Its value moves to the long name only when that is
        // missing or blank, so with "key=a" and a non-blank long key, the long key wins and "a" is
        // dropped.
        Optional.ofNullable(properties.remove(oldKey))
                .filter(v -> Optional.ofNullable(properties.getProperty(newKey))
                        .map(String::trim)
                        .map(String::isEmpty)
                        .orElse(true))
                .ifPresent(v -> properties.put(newKey, v));
    }

    private void normalizeService(final Properties properties, final String keysPrefix, final String pid) {
        final String pidMarker = "[" + pid + "].";
        // stringPropertyNames returns a separate set, so removing entries inside the stream is
        // allowed; keys already written with a "[pid]." marker do not start with the prefix and
        // are left untouched.
        properties.stringPropertyNames()
                .stream()
                .filter(it -> it.startsWith(keysPrefix))
                .forEach(key -> Optional.ofNullable(properties.remove(key))
                        .filter(String.class::isInstance)
                        .map(String.class::cast)
                        .ifPresent(v -> properties.setProperty(pidMarker + key, v)));
    }

    private static final String PATTERN_OBS_APPENDERS = "[org.talend.ipaas.rt.observability].";

    private static final String PATTERN_OBS_JOBCONTEXT = "[org.talend.ipaas.rt.observability.jobContextConfig].";

    /**
     * Pairs a configuration with the dictionary that collects its new values before the single
     * update call.
     */
    private static final class Update {

        private final Configuration configuration;

        private final Dictionary<String, Object> values;

        private Update(final Configuration configuration, final Dictionary<String, Object> values) {
            this.configuration = configuration;
            this.values = values;
        }
    }
}
