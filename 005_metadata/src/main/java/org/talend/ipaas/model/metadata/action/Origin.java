package org.talend.ipaas.model.metadata.action;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Where an action comes from. It is written and read as the plain JSON string it holds; the engine knows no fixed list of
 * values, so any string is kept as given.
 */
public class Origin {

    private final String value;

    @JsonCreator
    public Origin(String value) {
        this.value = value;
    }

    /**
     * toString is the JSON form, so changing it changes what is written. No equals is defined, so
     * two instances with the same string are not equal.
     */
    @JsonValue
    @Override
    public String toString() {
        return value;
    }
}
