// Stand-in for the tax base module's other date helper, written from this project's calls: it
// reads dates as the "util" one does.
package kd.taxc.bdtaxr.common.utils.date;

import java.util.Date;

public class DateUtils {

    public static Date stringToDate(String text) {
        return kd.taxc.bdtaxr.common.util.date.DateUtils.stringToDate(text);
    }
}
