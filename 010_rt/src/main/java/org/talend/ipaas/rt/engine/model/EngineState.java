/*
 * Engine lifecycle states; fromValue parses the exact constant name via valueOf and throws on
 * unknown or null input.
 */
package org.talend.ipaas.rt.engine.model;

public enum EngineState {
    ACTIVE,
    IDLE,
    RETIRED;

    public static EngineState fromValue(String value) {
        return valueOf(value);
    }
}
