/*
 * Lists the REMOTE and ELASTIC engine types with string round-tripping: value() and toString give
 * the name, and fromValue maps it back.
 */
package org.talend.ipaas.rt.cms.model;

import java.util.HashMap;
import java.util.Map;

public enum EngineType {

    REMOTE("REMOTE"),
    ELASTIC("ELASTIC");
    private final String value;
    private final static Map<String, EngineType> CONSTANTS = new HashMap<String, EngineType>();

    static {
        for (EngineType c : values()) {
            CONSTANTS.put(c.value, c);
        }
    }

    private EngineType(String value) {
        this.value = value;
    }
  

    @Override
    public String toString() {
        return this.value;
    }

    public String value() {
        return this.value;
    }

    public static EngineType fromValue(String value) {
        EngineType constant = CONSTANTS.get(value);
        // Unlike valueOf, the message is just the rejected string, e.g. fromValue("CLOUD") throws
        // with the message CLOUD.
        if (constant == null) {
            throw new IllegalArgumentException(value);
        } else {
            return constant;
        }
    }

}
