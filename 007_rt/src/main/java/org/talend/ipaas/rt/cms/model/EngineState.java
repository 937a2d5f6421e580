/*
 * Enumerates the engine states ACTIVE, IDLE and RETIRED, each keyed by its own name in a static
 * map so that fromValue can parse the string form.
 */
package org.talend.ipaas.rt.cms.model;

import java.util.HashMap;
import java.util.Map;

public enum EngineState {

    ACTIVE("ACTIVE"),
    IDLE("IDLE"),
    RETIRED("RETIRED");

    private final String value;
    private final static Map<String, EngineState> CONSTANTS = new HashMap<String, EngineState>();

    static {
        for (EngineState c : values()) {
            CONSTANTS.put(c.value, c);
        }
    }

    private EngineState(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return this.value;
    }

    public String value() {
        return this.value;
    }

    public static EngineState fromValue(String value) {
        EngineState constant = CONSTANTS.get(value);
        if (constant == null) {
            // Null or unrecognized text, including lower-case names, raises
            // IllegalArgumentException with the input as its message.
            throw new IllegalArgumentException(value);
        } else {
            return constant;
        }
    }

}
