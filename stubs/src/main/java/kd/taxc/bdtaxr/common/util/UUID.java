// Stand-in for the tax base module's id helper, written from this project's calls.
package kd.taxc.bdtaxr.common.util;

public class UUID {

    public static String randomUUID() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }
}
