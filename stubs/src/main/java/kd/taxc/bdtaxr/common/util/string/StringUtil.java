// Stand-in for the tax base module's string helper, written from this project's calls.
package kd.taxc.bdtaxr.common.util.string;

public class StringUtil {

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
