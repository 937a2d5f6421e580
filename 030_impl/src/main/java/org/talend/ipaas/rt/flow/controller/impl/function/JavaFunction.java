/*
 * Adapts a reflected JDK method to the function contract. The first argument is the receiver of an
 * instance method, or the only value used to pick a static overload. When the factory has set
 * clazz, the overload is chosen on each call from runtime argument types, mapping boxed numbers to
 * primitives and falling back to a double parameter.
 */
package org.talend.ipaas.rt.flow.controller.impl.function;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

public class JavaFunction implements AbstractFunction<Object, Object> {

    private final Method method;

    /**
     * Null means the stored method is used as is; it is set only when the alias matches several
     * overloads.
     */
    private Class<?> clazz;

    public JavaFunction(Method method) {
        this.method = method;
    }

    // maps boxed number classes to their primitive type, and other values to Object
    private static Class<?> getActualClass(Class<?> o) throws ReflectiveOperationException {
        if (Number.class.isAssignableFrom(o)) {
            // A Number with no static TYPE field, such as BigDecimal, throws NoSuchFieldException
            // here, which execute wraps in a RuntimeException.
            return (Class<?>) o.getField("TYPE").get(null);
        }
        // A String or Boolean takes the Object variant, e.g. String.valueOf(Object).
        return Object.class;
    }

    public void setClass(Class<?> clazz) {
        this.clazz = clazz;
    }

    @Override
    public Object execute(Object... args) {
        // Only the first argument is checked, so a null input yields null without invoking
        // anything.
        if (null == args[0]) {
            return null;
        }
        try {
            if (Modifier.isStatic(method.getModifiers())) {
                // The overload is picked from args[0] alone and all args are passed. Example:
                // round(5) maps Integer to int; Math has no round(int), so round(double) is found,
                // and invoke widens 5 to 5.0, giving 5L.
                return getMethod(getActualClass(args[0].getClass())).invoke(null, args);
            }
            Method actualMethod;
            if (args.length > 1) {
                Class<?>[] actualParameterTypes = new Class[args.length - 1];
                for (int i = 1; i < args.length; i++) {
                    actualParameterTypes[i - 1] = getActualClass(args[i].getClass());
                }
                actualMethod = getMethod(actualParameterTypes);
            } else {
                actualMethod = getMethod();
            }
            // Example: substring on "hello", 1, 3 maps Integer, Integer to int, int, selects
            // substring(int,int) and returns "el".
            return actualMethod.invoke(args[0], Arrays.copyOfRange(args, 1, args.length));
        } catch (InvocationTargetException e) {
            // Unwrapping lets callers see the target's own exception, such as
            // StringIndexOutOfBoundsException from substring; checked causes and errors are
            // wrapped instead.
            if (e.getCause() instanceof RuntimeException) {
                throw RuntimeException.class.cast(e.getCause());
            }
            throw new RuntimeException(e);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Class<Object> getArgumentType() {
        return Object.class;
    }

    // looks up the overload matching the given types, falling back to the double variant
    private Method getMethod(Class<?>... parameterTypes) throws ReflectiveOperationException {
        if (null != clazz) {
            try {
                return clazz.getDeclaredMethod(method.getName(), parameterTypes);
            } catch (NoSuchMethodException e) {
                // The fallback can be missing too, as for substring with a Long argument; its
                // NoSuchMethodException then reaches execute and is wrapped.
                return clazz.getDeclaredMethod(method.getName(), double.class);
            }
        } else {
            return method;
        }
    }

}
