package com.pelreren.jss.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.joda.time.Period;
import org.joda.time.format.PeriodFormat;

/**
 * Date helpers. Dates are kept in the database as epoch milliseconds; an unset date is stored as
 * 0, which reads back as a date before IGNORE_DATES_BEFORE and is shown as blank.
 */
public class DateUtils
{
    /**
     * Dates before this one count as "not set". It is shared; callers must not change it.
     */
    public static final GregorianCalendar IGNORE_DATES_BEFORE = new GregorianCalendar(1971, Calendar.JANUARY, 1);

    /** Form fields hold dates as yyyy-mm-dd, the format the search criteria also use. */
    private static final String REQUEST_DATE_FORMAT = "yyyy-MM-dd";
    /**
     * h and a give a 12-hour clock, so 15:04 shows as 3:04 PM; the AM/PM text follows the locale
     * passed to format.
     */
    private static final String DISPLAY_FORMAT = "yyyy/MM/dd 'at' h:mm a";
    private static final String DISPLAY_FORMAT_SECONDS = "yyyy/MM/dd 'at' h:mm:ss a";
    /** Extension attribute dates are entered as "YYYY-MM-DD hh:mm:ss", or as the date alone. */
    private static final String[] STANDARD_DATE_FORMATS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };

    public static long now()
    {
        return System.currentTimeMillis();
    }

    public static GregorianCalendar getGCFromEpoch(long epoch)
    {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeInMillis(epoch);
        return gc;
    }

    /**
     * Uses the server's default locale and time zone.
     */
    public static String getCurrentTimeInFormat(String format)
    {
        return new SimpleDateFormat(format).format(new Date());
    }

    /**
     * @return the time since start in seconds, such as "0.42 seconds"
     */
    public static String getElapsedTime(Date start)
    {
        // 420 ms gives "0.42 seconds". Locale.US keeps the decimal point a period on any server.
        double seconds = (System.currentTimeMillis() - start.getTime()) / 1000.0;
        return String.format(Locale.US, "%.2f seconds", seconds);
    }

    public static String prettyPrint(Period period)
    {
        return PeriodFormat.getDefault().print(period);
    }

    /**
     * Reads a yyyy-mm-dd form field. A missing or unreadable value gives the unset date (epoch 0).
     */
    public static GregorianCalendar getGCFromRequest(HttpServletRequest request, String field)
    {
        String value = request.getParameter(field);
        if (value != null && !value.trim().isEmpty())
        {
            try
            {
                SimpleDateFormat format = new SimpleDateFormat(REQUEST_DATE_FORMAT);
                // Strict parsing rejects 2017-02-30 instead of rolling it into March.
                format.setLenient(false);
                GregorianCalendar gc = new GregorianCalendar();
                // The result is midnight at the start of that day in the server's time zone.
                gc.setTime(format.parse(value.trim()));
                return gc;
            }
            catch (ParseException e)
            {
                // falls through to the unset date
            }
        }
        // Epoch 0 falls before IGNORE_DATES_BEFORE, so this date displays as blank.
        return getGCFromEpoch(0L);
    }

    /**
     * Reads a time of day form field, "HH:mm" or "h:mm a", as seconds after midnight; 0 (midnight) when
     * the field is missing or unreadable.
     */
    public static int getSecondsAfterMidnightFromRequest(HttpServletRequest request, String field)
    {
        String value = request.getParameter(field);
        if (value == null)
        {
            return 0;
        }
        // Order matters: parse ignores trailing text, so HH:mm tried first would read "3:30 PM" as
        // 03:30. "15:30" fails the 12-hour pattern and is read by HH:mm. A blank value fails both
        // and gives 0.
        for (String pattern : new String[] { "h:mm a", "HH:mm" })
        {
            try
            {
                // Locale.US, so AM and PM are read in English whatever the server's locale.
                SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
                format.setLenient(false);
                Calendar c = Calendar.getInstance();
                c.setTime(format.parse(value.trim()));
                // 3:30 PM gives 15 × 3600 + 30 × 60 = 55800.
                return c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60;
            }
            catch (ParseException e)
            {
                // try the next pattern
            }
        }
        return 0;
    }

    /**
     * @return today at the given number of seconds after midnight
     */
    public static GregorianCalendar getGregorianCalendarFromInt(int secondsAfterMidnight)
    {
        GregorianCalendar gc = new GregorianCalendar();
        gc.set(Calendar.HOUR_OF_DAY, 0);
        gc.set(Calendar.MINUTE, 0);
        gc.set(Calendar.SECOND, 0);
        gc.set(Calendar.MILLISECOND, 0);
        // Seconds are added to midnight, so 55800 gives 15:30 today and 90000 gives 01:00
        // tomorrow.
        gc.add(Calendar.SECOND, secondsAfterMidnight);
        return gc;
    }

    /**
     * Parses an extension attribute date value; 0 when the value is not such a date.
     */
    public static long getStandardDateInMillis(String value)
    {
        if (value == null)
        {
            return 0L;
        }
        // Order matters: parse ignores trailing text, so the date-only pattern tried first would
        // read "2017-05-02 10:30:00" as midnight.
        for (String pattern : STANDARD_DATE_FORMATS)
        {
            try
            {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                format.setLenient(false);
                // Read as local time in the server's default time zone.
                return format.parse(value.trim()).getTime();
            }
            catch (ParseException e)
            {
                // try the next pattern
            }
        }
        return 0L;
    }

    public static String getDisplayDateTime(Calendar date)
    {
        return format(date, DISPLAY_FORMAT, Locale.getDefault());
    }

    public static String getDisplayDateTime(Calendar date, HttpServletRequest request)
    {
        return format(date, DISPLAY_FORMAT, LocalizationUtils.getLocale(request));
    }

    /**
     * As getDisplayDateTime, followed by the server's time zone, such as "2017/05/02 at 3:04 PM CDT".
     */
    public static String getDisplayDateTimeWithTimezone(Calendar date, HttpServletRequest request, boolean includeSeconds)
    {
        String pattern = (includeSeconds ? DISPLAY_FORMAT_SECONDS : DISPLAY_FORMAT) + " z";
        return format(date, pattern, LocalizationUtils.getLocale(request));
    }

    private static String format(Calendar date, String pattern, Locale locale)
    {
        // Null and unset dates (before 1971, including epoch 0) show as blank in every display
        // format.
        if (date == null || date.before(IGNORE_DATES_BEFORE))
        {
            return "";
        }
        return new SimpleDateFormat(pattern, locale).format(date.getTime());
    }
}
