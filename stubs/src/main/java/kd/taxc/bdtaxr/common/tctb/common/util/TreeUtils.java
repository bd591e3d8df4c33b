// Stand-in for the tax base module's page-cache helper, written from this project's calls: values
// are kept in a page cache as JSON.
package kd.taxc.bdtaxr.common.tctb.common.util;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IPageCache;

public class TreeUtils {

    /** The cached value as the given type; null when there is no cache or no value. */
    public static <T> T getCache(IPageCache cache, String key, Class<T> type) {
        String text = cache == null ? null : cache.get(key);
        return text == null ? null : JSON.parseObject(text, type);
    }

    public static void putCache(IPageCache cache, String key, Object value) {
        cache.put(key, value == null ? null : JSON.toJSONString(value));
    }
}
