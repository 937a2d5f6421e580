/*
 * Enumerates three availability values, each tied to a string equal to its name, and maps strings
 * back to constants through a static lookup table.
 */
package org.talend.ipaas.rt.cms.model;

import java.util.HashMap;
import java.util.Map;

public enum Availability {

    AVAILABLE("AVAILABLE"),
    NOT_AVAILABLE("NOT_AVAILABLE"),
    RETIRED("RETIRED");
    private final String value;
    /**
     * Filled once in the static block after all constants exist; lookups are exact, case-sensitive
     * matches.
     */
    private final static Map<String, Availability> CONSTANTS = new HashMap<String, Availability>();

    static {
        for (Availability c : values()) {
            CONSTANTS.put(c.value, c);
        }
    }

    private Availability(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return this.value;
    }

    public String value() {
        return this.value;
    }

    public static Availability fromValue(String value) {
        Availability constant = CONSTANTS.get(value);
        // Null or unknown input throws IllegalArgumentException, e.g. fromValue("available") fails
        // because the keys are upper case.
        if (constant == null) {
            throw new IllegalArgumentException(value);
        } else {
            return constant;
        }
    }

}
