/*
 * Checks that InputConverter evaluates nested function calls over record fields, reading each
 * field through the lookup it is given, and converts the result to the requested Java type,
 * leaving it as produced when that type is null.
 */
package org.talend.ipaas.rt.flow.controller.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Map;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;
import org.talend.ipaas.rt.flow.controller.Field;
import org.talend.ipaas.rt.flow.controller.Function;

public class InputConverterTest {

    private final Map<String, Object> record = Map.of("first", "john", "last", "doe", "born", "3/14/2020", "price", 3.7);

    /**
     * Field values come from the fixed record by name; a name absent from it yields null.
     */
    private final InputConverter converter = new InputConverter(field -> record.get(field.getName()));

    private static Function function(String name, Object... args) {
        return new Function(name, Arrays.asList(args));
    }

    private static Field field(String name) {
        return new Field(name, null, null);
    }

    @Test
    public void evaluatesNestedFunctionsOnFieldsAndConvertsTheResult() {
        assertEquals("John DOE", converter.getActualValue(
                function("concat", function("capitalize", field("first")), " ", function("uppercase", field("last"))),
                "java.lang.String"));
        // "3/14/2020" parsed with M/d/y falls in March, so the month is 3.
        assertEquals(3, converter.getActualValue(
                function("get_month", function("to_date", field("born"), "M/d/y")), null));
        // 3.7 converted to Integer gives 3, so conversion truncates, while round below gives 4 as
        // a Long.
        assertEquals(3, converter.getActualValue(field("price"), "java.lang.Integer"));
        assertEquals(4L, converter.getActualValue(function("round", field("price")), null));
        // "missing" is not in the record, so the field's default "7" is used and then converted to
        // a String.
        assertEquals("7", converter.getActualValue(new Field("missing", "java.lang.Integer", "7"), "java.lang.String"));
    }

    @Test
    public void toStringTakesAnyValue() {
        assertEquals("doe", converter.getActualValue(function("to_string", field("last")), null));
        assertEquals("true", converter.getActualValue(function("to_string", true), null));
        assertEquals("3.7", converter.getActualValue(function("to_string", field("price")), null));
    }

    @Test
    public void anUnknownFunctionIsRefused() {
        // An unknown function name is refused with NoSuchElementException; this call uses the
        // overload without a target type.
        assertThrows(NoSuchElementException.class, () -> converter.getActualValue(function("nope", "x")));
    }
}
