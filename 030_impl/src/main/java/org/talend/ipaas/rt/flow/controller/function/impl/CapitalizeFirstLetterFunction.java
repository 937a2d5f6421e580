/*
 * Registered as "capitalize", it upper-cases only the first character of the argument's text, so
 * "abc def" gives "Abc def".
 */
package org.talend.ipaas.rt.flow.controller.function.impl;

import org.talend.ipaas.rt.flow.controller.impl.function.AbstractFunction;
import org.talend.ipaas.rt.flow.controller.impl.function.FunctionAnnotation;

/**
 * The text of the argument with its first letter in upper case.
 */
@FunctionAnnotation("capitalize")
public class CapitalizeFirstLetterFunction implements AbstractFunction<Object, Object> {

    @Override
    public Object execute(Object... args) {
        if (null == args[0]) {
            return null;
        }
        String text = args[0].toString();
        // The empty check keeps charAt(0) from throwing on "", which is returned as it is.
        return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    @Override
    public Class<Object> getArgumentType() {
        return Object.class;
    }
}
