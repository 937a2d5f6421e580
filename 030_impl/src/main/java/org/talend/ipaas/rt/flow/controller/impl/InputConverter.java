package org.talend.ipaas.rt.flow.controller.impl;

import java.lang.reflect.Array;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.NoSuchElementException;

import org.talend.ipaas.rt.flow.controller.Field;
import org.talend.ipaas.rt.flow.controller.Function;
import org.talend.ipaas.rt.flow.controller.impl.function.AbstractFunction;
import org.talend.ipaas.rt.flow.controller.impl.function.FunctionFactory;

/**
 * The InputConverter resolves mapped values (fields, functions or fixed values) and converts them to the requested types.
 * 
 */
public final class InputConverter {

    private final InputProvider inputProvider;

    public InputConverter(final InputProvider inputProvider) {
        this.inputProvider = inputProvider;
    }

    /**
     * Numbers are narrowed or widened to the named boxed type, e.g. 3.7 as java.lang.Integer gives
     * 3; any failed conversion returns the value unchanged.
     */
    Object getActualValue(Object value, String type) {
        Object actualValue = getActualValue(value);
        if (null != type) {

            if (actualValue instanceof Number) {
                if ("java.lang.Byte".equals(type)) {
                    return ((Number) actualValue).byteValue();
                }
                if ("java.lang.Short".equals(type)) {
                    return ((Number) actualValue).shortValue();
                }
                if ("java.lang.Integer".equals(type)) {
                    return ((Number) actualValue).intValue();
                }
                if ("java.lang.Long".equals(type)) {
                    return ((Number) actualValue).longValue();
                }
                if ("java.lang.Float".equals(type)) {
                    return ((Number) actualValue).floatValue();
                }
                if ("java.lang.Double".equals(type)) {
                    return ((Number) actualValue).doubleValue();
                }
            }
            // A null value stays null rather than becoming the string "null".
            if ("java.lang.String".equals(type)) {
                if (null != actualValue) {
                    return actualValue.toString();
                }
            } else {
                if (actualValue instanceof String) {
                    if ("java.util.Date".equals(type)) {
                        try {
                            // Month/day/year pattern, e.g. "3/14/2020"; a parse failure returns
                            // the original string.
                            return new SimpleDateFormat("M/d/y").parse((String) actualValue);
                        } catch (ParseException ignore) {
                        }
                    } else {

                        // Generic purpose
                        try {
                            Class<?> clazz = Class.forName(type);
                            // Works for any type with a static valueOf(String), such as Boolean or
                            // BigDecimal.
                            return clazz.getMethod("valueOf", String.class).invoke(null, actualValue);
                        } catch (Exception ignore) {
                        }
                    }
                }
            }
        }
        return actualValue;
    }

    /**
     * Retrieves value for conversion: either field value, fixed value or function.
     * 
     * @param value A POJO, {@link Field} or {@link Function}.
     * @return fixed value is returned from input as is.
     * @throws NoSuchElementException in case the function is not found
     */
    Object getActualValue(final Object value) {
        if (value instanceof Field) {
            // get value from the previous node
            Field field = (Field) value;
            Object fieldValue = inputProvider.getFieldValue(field);
            // The default is built only when the type has a public constructor taking a String.
            if (fieldValue == null && field.getType() != null && field.getDefault() != null) {
                // Build the default value from its string form
                try {
                    Class<?> clazz = Class.forName(field.getType());
                    fieldValue = clazz.getConstructor(String.class).newInstance(field.getDefault());
                } catch (Exception e) {
                    // unable to build a default value, the value stays null
                    e.printStackTrace();
                }
            }
            return fieldValue;
        } else if (value instanceof Function) {
            return evaluateFunction((Function) value);
        } else {
            // fixed value, no chaining
            return value;
        }
    }

    /**
     * Evaluates a function whose arguments are resolved recursively, so they may themselves be
     * fields or functions.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private Object evaluateFunction(final Function model) {
        final AbstractFunction<Object, Object> function = FunctionFactory.getFunction(model.getName());
        if (null == function) {
            throw new NoSuchElementException("The function " + model.getName() + " doesn't not exist!");
        }
        final Collection<Object> args = model.getArgs();
        if (null != args && !args.isEmpty()) {
            // Array element type comes from the function, so a resolved argument of another type
            // throws ArrayStoreException.
            Object[] arguments = (Object[]) Array.newInstance(function.getArgumentType(), args.size());
            int i = 0;
            // resolve all arguments first
            for (Object arg : args) {
                arguments[i++] = getActualValue(arg);
            }
            // Apply the function to the resolved arguments
            return function.execute(arguments);
        }
        // A function with no arguments is not executed and yields null.
        return null;
    }

    /**
     * The InputProvider provides the fields from the input data.
     * 
     */
    public interface InputProvider {

        /**
         * Extracts the value from obtained static or dynamic data based on the
         * {@link Field} contents.
         * 
         * @param field The {@link Field} defining the content location.
         * @return The content from previous output. (can be <code>null</code>)
         */
        Object getFieldValue(final Field field);
    }

}
