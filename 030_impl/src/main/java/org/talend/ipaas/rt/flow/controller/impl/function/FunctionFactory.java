/*
 * Builds a single immutable, name-keyed registry of functions during class initialization and
 * hands entries out by name. Selected public methods of String, Math and Double are wrapped
 * reflectively under alias names from JAVA_ALIASES. Fixed function classes are then added under
 * their annotation names. The map is wrapped unmodifiable, so nothing changes it after static
 * initialization.
 */
package org.talend.ipaas.rt.flow.controller.impl.function;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.talend.ipaas.rt.flow.controller.function.impl.CapitalizeFirstLetterFunction;
import org.talend.ipaas.rt.flow.controller.function.impl.ConcatFunction;
import org.talend.ipaas.rt.flow.controller.function.impl.DateToStringFunction;
import org.talend.ipaas.rt.flow.controller.function.impl.GetDayOfMonthFunction;
import org.talend.ipaas.rt.flow.controller.function.impl.GetDayOfWeekFunction;
import org.talend.ipaas.rt.flow.controller.function.impl.GetDayOfYearFunction;
import org.talend.ipaas.rt.flow.controller.function.impl.GetMonthFunction;
import org.talend.ipaas.rt.flow.controller.function.impl.GetYearFunction;
import org.talend.ipaas.rt.flow.controller.function.impl.SummerFunction;
import org.talend.ipaas.rt.flow.controller.function.impl.ToDateFunction;

public final class FunctionFactory {

    private FunctionFactory() {

    }

    /**
     * Keys are SimpleClassName.methodName, matched against reflected methods; values are the names
     * callers look functions up by. This must be declared before FUNCTIONS: static fields
     * initialize in text order, and generateJavaFunctions reads this map while FUNCTIONS is being
     * built.
     */
    private static final Map<String, String> JAVA_ALIASES = Collections.unmodifiableMap(new HashMap<String, String>() {
        {
            put("String.toUpperCase", "uppercase");
            put("String.toLowerCase", "lowercase");
            put("String.substring", "extract");
            put("String.valueOf", "to_string");
            put("Math.round", "round");
            put("Math.floor", "floor");
            put("Math.ceil", "ceiling");
            put("Double.parseDouble", "to_number");

        }
    });

    private static void putFunction(Map<String, AbstractFunction> funcMap, AbstractFunction abstractFunction) {
        // The key is the class's FunctionAnnotation value; for a class without the annotation,
        // getAnnotation returns null and this line throws NullPointerException, failing class
        // initialization.
        funcMap.put(abstractFunction.getClass().getAnnotation(FunctionAnnotation.class).value(), abstractFunction);
    }

    /**
     * Reflective entries go in first, so the cast in generateJavaFunctions only ever meets
     * JavaFunction values; annotated functions follow and replace any entry that has the same
     * name.
     */
    private static final Map<String, AbstractFunction> FUNCTIONS = Collections
            .unmodifiableMap(new HashMap<String, AbstractFunction>() {

                {
                    generateJavaFunctions(this, String.class);
                    generateJavaFunctions(this, Math.class);
                    generateJavaFunctions(this, Double.class);
                    putFunction(this, new ConcatFunction());
                    putFunction(this, new SummerFunction());
                    putFunction(this, new CapitalizeFirstLetterFunction());
                    putFunction(this, new GetYearFunction());
                    putFunction(this, new GetMonthFunction());
                    putFunction(this, new GetDayOfMonthFunction());
                    putFunction(this, new GetDayOfYearFunction());
                    putFunction(this, new GetDayOfWeekFunction());
                    putFunction(this, new ToDateFunction());
                    putFunction(this, new DateToStringFunction());
                }

            });

    private static void generateJavaFunctions(Map<String, AbstractFunction> funcMap, Class<?> javaClass) {
        String className = javaClass.getSimpleName();
        // getDeclaredMethods returns methods in no fixed order, so whichever matching overload
        // comes first becomes the stored Method; non-public methods are skipped.
        for (Method method : javaClass.getDeclaredMethods()) {
            if (Modifier.isPublic(method.getModifiers())) {
                String aliasName = JAVA_ALIASES.get(className + "." + method.getName());
                if (null != aliasName) {
                    // An existing entry under this alias means an earlier overload of the same
                    // name was already wrapped; a name with a single public match keeps clazz
                    // null.
                    JavaFunction javaFunction = (JavaFunction) funcMap.get(aliasName);
                    if (null != javaFunction) {
                        // overloaded method: resolve the actual overload at call time
                        javaFunction.setClass(javaClass);
                    } else {
                        funcMap.put(aliasName, new JavaFunction(method));
                    }
                }
            }
        }

    }

    /**
     * Returns null for an unregistered name; the raw map value is handed back unchecked as an
     * Object-to-Object function.
     */
    public static AbstractFunction<Object, Object> getFunction(String name) {
        return FUNCTIONS.get(name);
    }

}
