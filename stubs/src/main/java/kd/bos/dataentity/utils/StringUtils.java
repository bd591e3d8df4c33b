// Stand-in for the host platform's string helper, written from this project's calls.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
