// Stand-in for the host platform's emptiness helper, written from this project's calls.
package kd.bos.dataentity.utils;

import standin.Values;

public class ObjectUtils {

    public static boolean isEmpty(Object o) {
        return Values.isEmpty(o);
    }
}
