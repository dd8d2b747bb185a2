/*
 * Lists the choices for how often an automated command repeats. Each choice has a display label, a
 * stored integer and the Calendar field that is stepped by one for each repetition. from turns a
 * stored integer back into a choice, and getCommandFrequencyOptions builds select options from all
 * constants, including the SELECT placeholder.
 */
package com.pelreren.jss.objects.mobiledevicegroup.automatedmanagment;

import com.pelreren.jss.frontend.InputField;

import java.util.Calendar;
import java.util.GregorianCalendar;

public enum CommandFrequency {
    SELECT("-Select-", 0, -1),
    ONCE_PER_DAY("Once per day", 1, Calendar.DAY_OF_YEAR),
    ONCE_PER_WEEK("Once per week", 2, Calendar.WEEK_OF_YEAR),
    ONCE_PER_MONTH("Once per month", 3, Calendar.MONTH);

    private String frequency;
    private int value;
    private int field;

    CommandFrequency(String frequency, int value, int field) {
        this.frequency = frequency;
        this.value = value;
        this.field = field;
    }

    @Override
    public String toString() {
        return frequency;
    }

    public int toValue() {
        return value;
    }

    /**
     * Unknown values fall back to ONCE_PER_DAY; for example, 0 maps to SELECT but 7 maps to
     * ONCE_PER_DAY.
     */
    public static CommandFrequency from(int value) {
        for (CommandFrequency t : CommandFrequency.values()) {
            if (t.value == value) return t;
        }
        return ONCE_PER_DAY;
    }

    public static InputField.SelectOptions getCommandFrequencyOptions() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        for (CommandFrequency o : CommandFrequency.values()) {
            options.addOption(o.toValue(), o.toString());
        }
        return options;
    }

    /**
     * Changes the passed calendar and returns it. ONCE_PER_MONTH applied to 31 January gives the
     * last day of February, because GregorianCalendar.add clamps the day.
     */
    public GregorianCalendar addFrequency(GregorianCalendar cal) {
        cal.add(field, 1);
        return cal;
    }
}
