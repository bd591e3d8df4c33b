// Stand-in for the tax base module's string helper, written from this project's calls (null-safe).
package kd.taxc.bdtaxr.common.util.string;

import java.util.Collection;

public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean equalsAnyIgnoreCase(String s, String... candidates) {
        for (String c : candidates) {
            if (equalsIgnoreCase(s, c)) {
                return true;
            }
        }
        return false;
    }

    public static String join(Collection<String> parts, String separator) {
        return parts == null ? "" : String.join(separator, parts);
    }
}
