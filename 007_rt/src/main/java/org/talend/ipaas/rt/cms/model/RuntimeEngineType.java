/*
 * Like EngineType but with CLOUD added to REMOTE and ELASTIC; each constant's string equals its
 * name, and fromValue parses through a static map.
 */
package org.talend.ipaas.rt.cms.model;

import java.util.HashMap;
import java.util.Map;

public enum RuntimeEngineType {

    REMOTE("REMOTE"),
    ELASTIC("ELASTIC"),
    CLOUD("CLOUD");
    private final String value;
    private final static Map<String, RuntimeEngineType> CONSTANTS = new HashMap<String, RuntimeEngineType>();

    static {
        for (RuntimeEngineType c : values()) {
            CONSTANTS.put(c.value, c);
        }
    }

    private RuntimeEngineType(String value) {
        this.value = value;
    }
  

    @Override
    public String toString() {
        return this.value;
    }

    public String value() {
        return this.value;
    }

    public static RuntimeEngineType fromValue(String value) {
        RuntimeEngineType constant = CONSTANTS.get(value);
        if (constant == null) {
            // Throws for null or unknown text; every EngineType name parses here, but CLOUD has no
            // EngineType counterpart.
            throw new IllegalArgumentException(value);
        } else {
            return constant;
        }
    }

}
