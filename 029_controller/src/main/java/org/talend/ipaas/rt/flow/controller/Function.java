package org.talend.ipaas.rt.flow.controller;

import java.util.Collection;

/**
 * A function of a mapping, by name, applied to its arguments: fixed values, fields or functions.
 */
public class Function {

    private final String name;

    private final Collection<Object> args;

    public Function(String name, Collection<Object> args) {
        this.name = name;
        // The collection is kept as given, and its iteration order is the order of the arguments.
        this.args = args;
    }

    public String getName() {
        return name;
    }

    public Collection<Object> getArgs() {
        return args;
    }
}
