// Stand-in for the tax base module's text helper (utils package), written from this project's calls.
package kd.taxc.bdtaxr.common.utils.string;

public class StringUtil {

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
