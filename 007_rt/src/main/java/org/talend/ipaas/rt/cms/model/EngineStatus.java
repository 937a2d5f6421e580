/*
 * Two-value pairing status whose string form equals the constant name; toString and value() return
 * it, and fromValue reverses it through a lookup map.
 */
package org.talend.ipaas.rt.cms.model;

import java.util.HashMap;
import java.util.Map;

public enum EngineStatus {

    PAIRED("PAIRED"),
    NOT_PAIRED("NOT_PAIRED");

    private final String value;
    private final static Map<String, EngineStatus> CONSTANTS = new HashMap<String, EngineStatus>();

    static {
        // Runs after both constants are built, so the map holds exactly PAIRED and NOT_PAIRED.
        for (EngineStatus c : values()) {
            CONSTANTS.put(c.value, c);
        }
    }

    private EngineStatus(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return this.value;
    }

    public String value() {
        return this.value;
    }

    public static EngineStatus fromValue(String value) {
        EngineStatus constant = CONSTANTS.get(value);
        if (constant == null) {
            throw new IllegalArgumentException(value);
        } else {
            return constant;
        }
    }

}
