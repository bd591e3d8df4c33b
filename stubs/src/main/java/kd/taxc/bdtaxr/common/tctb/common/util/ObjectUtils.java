// Stand-in for the tax base module's value helper, written from this project's calls: a value as
// the text a report cell holds (numbers plain, dates "yyyy-MM-dd", empty as "").
package kd.taxc.bdtaxr.common.tctb.common.util;

import standin.Values;

public class ObjectUtils {

    public static String getStringByType(Object value) {
        return value == null ? "" : Values.toStr(value);
    }
}
