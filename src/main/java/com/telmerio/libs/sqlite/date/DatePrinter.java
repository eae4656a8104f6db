/*
 * Contract for formatting a long, a Date or a Calendar, either to a String or through a supplied
 * StringBuffer. Accessors expose the pattern, time zone and locale, and the generic Object
 * overload also takes a FieldPosition.
 */
package com.telmerio.libs.sqlite.date;

import java.text.FieldPosition;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public interface DatePrinter {
    String format(long paramLong);

    String format(Date paramDate);

    String format(Calendar paramCalendar);

    StringBuffer format(long paramLong, StringBuffer paramStringBuffer);

    StringBuffer format(Date paramDate, StringBuffer paramStringBuffer);

    StringBuffer format(Calendar paramCalendar, StringBuffer paramStringBuffer);

    String getPattern();

    TimeZone getTimeZone();

    Locale getLocale();

    StringBuffer format(Object paramObject, StringBuffer paramStringBuffer, FieldPosition paramFieldPosition);
}
