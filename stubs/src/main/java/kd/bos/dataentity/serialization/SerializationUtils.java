// Stand-in for the host platform's serialization helper, written from this project's calls
// (JSON through fastjson; dates as "yyyy-MM-dd").
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONStringWithDateFormat(value, "yyyy-MM-dd");
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
