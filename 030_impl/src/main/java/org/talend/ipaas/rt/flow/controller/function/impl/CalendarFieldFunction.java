package org.talend.ipaas.rt.flow.controller.function.impl;

import java.util.Calendar;
import java.util.Date;

import org.talend.ipaas.rt.flow.controller.impl.function.AbstractFunction;

/**
 * One field of the date argument's calendar, in the default time zone.
 */
abstract class CalendarFieldFunction implements AbstractFunction<Object, Object> {

    private final int field;

    private final int offset;

    /**
     * @param offset added to the calendar's value, e.g. 1 for a month counted from 1
     */
    CalendarFieldFunction(int field, int offset) {
        this.field = field;
        this.offset = offset;
    }

    @Override
    public Object execute(Object... args) {
        if (null == args[0]) {
            return null;
        }
        // The instance takes the JVM's default time zone and locale, so the same instant can give
        // a different day or year on another machine.
        Calendar calendar = Calendar.getInstance();
        // An argument that is not a Date throws ClassCastException.
        calendar.setTime((Date) args[0]);
        // For example, Calendar.MONTH gives 2 for March, and with offset 1 the result is 3.
        return calendar.get(field) + offset;
    }

    @Override
    public Class<Object> getArgumentType() {
        return Object.class;
    }
}
