// Stand-in for the tax base module's JSON helper, written from this project's calls (fastjson).
package kd.taxc.bdtaxr.common.util.json;

import com.alibaba.fastjson.JSON;

public class JsonUtil {

    public static String toJson(Object object) {
        return JSON.toJSONString(object);
    }
}
