package org.talend.ipaas.engine;

/**
 * Common properties of engine instance
 *
 */
public interface EngineInstanceInfo {
    /**
     * Read once when the interface is initialised; true only when the system property is the text
     * "true", ignoring case, and false when it is absent.
     */
    boolean UNIFIED_ENGINE = Boolean.parseBoolean(System.getProperty("unified.engine"));

    /**
     * @return Unique identification of current engine instance. Unique across all engine instances,
     * including running at another nodes (other physical machines).
     */
    String getEngineRunId();
}
