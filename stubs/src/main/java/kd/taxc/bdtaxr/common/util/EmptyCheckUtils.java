// Stand-in for the tax base module's emptiness check, written from this project's calls.
package kd.taxc.bdtaxr.common.util;

import standin.Values;

public class EmptyCheckUtils {

    public static boolean isNotEmpty(Object o) {
        return !Values.isEmpty(o);
    }
}
