// Stand-in for the tax base module's date helper, written from this project's calls: dates as
// "yyyy-MM-dd", parsed back to midnight.
package kd.taxc.bdtaxr.common.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    public static String format(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public static Date stringToDate(String text) {
        try {
            return text == null || text.isEmpty() ? null : new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    public static Date stringToDate2(String text) {
        return stringToDate(text);
    }

    public static Date getFirstDateOfYear(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(stringToDate(format(date)));
        c.set(Calendar.DAY_OF_YEAR, 1);
        return c.getTime();
    }

    public static Date addYear(Date date, int years) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.YEAR, years);
        return c.getTime();
    }
}
