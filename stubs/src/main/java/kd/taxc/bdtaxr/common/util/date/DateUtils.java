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

    public static Date getFirstDateOfMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(stringToDate(format(date)));
        c.set(Calendar.DAY_OF_MONTH, 1);
        return c.getTime();
    }

    public static Date getLastDateOfMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(getFirstDateOfMonth(date));
        c.add(Calendar.MONTH, 1);
        c.add(Calendar.DAY_OF_MONTH, -1);
        return c.getTime();
    }

    public static Date addMonth(Date date, int months) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.MONTH, months);
        return c.getTime();
    }

    /** Months from the first date's month to the second's, both counted (a quarter is 3). */
    public static int getMonthDiff(Date from, Date to) {
        Calendar a = Calendar.getInstance();
        a.setTime(from);
        Calendar b = Calendar.getInstance();
        b.setTime(to);
        return (b.get(Calendar.YEAR) - a.get(Calendar.YEAR)) * 12 + b.get(Calendar.MONTH) - a.get(Calendar.MONTH) + 1;
    }

    /** The date at midnight. */
    public static Date getDayFirst(Date date) {
        return stringToDate(format(date));
    }

    /** The last day of the date's month, at midnight. */
    public static Date getLastDateOfMonth2(Date date) {
        return getLastDateOfMonth(date);
    }

    /** The month of the date, 1 to 12. */
    public static int getMonthOfDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.MONTH) + 1;
    }

    public static Date stringToDate2(String text, String pattern) {
        try {
            return text == null || text.isEmpty() ? null : new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    public static int getYearOfDate(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR);
    }

    public static Date getLastDateOfYear(Date date) {
        return getLastDateOfMonth(addMonth(getFirstDateOfYear(date), 11));
    }

    /** The first day of the date's quarter. */
    public static Date getFirstDateOfSeason(Date date) {
        return addMonth(getFirstDateOfMonth(date), -((getMonthOfDate(date) - 1) % 3));
    }

    /** The last day of the date's quarter. */
    public static Date getLastDateOfSeason(Date date) {
        return getLastDateOfMonth(addMonth(getFirstDateOfSeason(date), 2));
    }

    /** Whether [start, end] is exactly one "month", "season" or "year". */
    public static boolean validDateRange(String cycle, Date start, Date end) {
        Date first = "month".equals(cycle) ? getFirstDateOfMonth(start) : "season".equals(cycle) ? getFirstDateOfSeason(start)
                : "year".equals(cycle) ? getFirstDateOfYear(start) : null;
        Date last = "month".equals(cycle) ? getLastDateOfMonth(start) : "season".equals(cycle) ? getLastDateOfSeason(start)
                : "year".equals(cycle) ? getLastDateOfYear(start) : null;
        return first != null && format(start).equals(format(first)) && format(end).equals(format(last));
    }

    /** The overlap {start, end} of two ranges (an empty end is open), or null when they do not overlap. */
    public static Date[] getIntersectionDate(Date start1, Date end1, Date start2, Date end2) {
        Date start = start1 == null || start2 != null && start2.after(start1) ? start2 : start1;
        Date end = end1 == null || end2 != null && end2.before(end1) ? end2 : end1;
        return start != null && end != null && start.after(end) ? null : new Date[]{start, end};
    }
}
