package org.talend.ipaas.rt.flow.controller;

import java.util.Objects;

import routines.system.api.IPaasField;

/**
 * A field of a mapping: read from the input record by name (or, when dynamic, by field), with its
 * Java type and the default used when the input has no value.
 */
public class Field implements IPaasField {

    private final String name;

    private final String type;

    private final String defaultValue;

    /**
     * Not part of equality or the hash.
     */
    private boolean dynamic;

    public Field(String name, String type, String defaultValue) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
    }

    /**
     * The copy always starts as not dynamic.
     */
    public static Field fromField(IPaasField field) {
        return new Field(field.getName(), field.getType(), field.getDefault());
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getDefault() {
        return defaultValue;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    /**
     * Fields are equal by name, so a dynamic field finds the value stored under the same name.
     */
    @Override
    public boolean equals(Object o) {
        // Matches any IPaasField by name alone; type and default are ignored. hashCode uses the
        // same name.
        return o instanceof IPaasField && Objects.equals(name, ((IPaasField) o).getName());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }
}
