// Stand-in for the tax base module's report cache, written from this project's calls: a map in
// this process.
package kd.taxc.bdtaxr.common.refactor.formula.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheUtils {

    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    public static Object get(String key) {
        return CACHE.get(key);
    }

    public static void put(String key, Object value) {
        CACHE.put(key, value);
    }
}
