// Stand-in for the host platform's data-entity JSON serializer, written from this project's calls:
// maps to and from objects of the first known type (through fastjson).
package kd.bos.dataentity.serialization;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DcJsonSerializer {

    private final List<IDataEntityType> types;

    public DcJsonSerializer(List<IDataEntityType> types) {
        this.types = types;
    }

    public Object deserializeFromMap(Map<String, Object> map, Object option) {
        try {
            return new JSONObject(map).toJavaObject(Class.forName(types.get(0).getName()));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> serializeToMap(Object object, Object option) {
        return (Map<String, Object>) JSON.toJSON(object);
    }
}
