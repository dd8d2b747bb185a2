package com.pelreren.jss.gsxws;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GSXUtils
{
    /**
     * Reads a GSX date (MM/dd/yy).
     *
     * @return the date, or null when the text is missing or not such a date
     */
    public static Date appleGSXDateFormat(String date)
    {
        if (date == null || date.trim().isEmpty())
        {
            return null;
        }
        // A new format on each call, since SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy");
        // Strict parsing, so "13/45/20" gives null instead of rolling over into a later month.
        format.setLenient(false);
        try
        {
            return format.parse(date.trim());
        }
        catch (ParseException e)
        {
            return null;
        }
    }

    /**
     * @return the later of two dates, either of which may be null
     */
    public static Date getLatestDate(Date d1, Date d2)
    {
        if (d1 == null)
        {
            return d2;
        }
        if (d2 == null)
        {
            return d1;
        }
        // Equal dates return d2.
        return d1.after(d2) ? d1 : d2;
    }
}
