/*
 * Registered as "to_date", it parses the first argument's text with the second argument's text as
 * pattern, and returns null for a null first argument.
 */
package org.talend.ipaas.rt.flow.controller.function.impl;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.talend.ipaas.rt.flow.controller.impl.function.AbstractFunction;
import org.talend.ipaas.rt.flow.controller.impl.function.FunctionAnnotation;

/**
 * The date that the first argument's text gives in the pattern of the second (SimpleDateFormat).
 */
@FunctionAnnotation("to_date")
public class ToDateFunction implements AbstractFunction<Object, Object> {

    @Override
    public Object execute(Object... args) {
        if (null == args[0]) {
            return null;
        }
        try {
            return new SimpleDateFormat(args[1].toString()).parse(args[0].toString());
        } catch (ParseException e) {
            // A ParseException becomes an unchecked IllegalArgumentException naming the text and
            // the pattern, with the original kept as its cause.
            throw new IllegalArgumentException("Unable to read the date " + args[0] + " as " + args[1], e);
        }
    }

    @Override
    public Class<Object> getArgumentType() {
        return Object.class;
    }
}
