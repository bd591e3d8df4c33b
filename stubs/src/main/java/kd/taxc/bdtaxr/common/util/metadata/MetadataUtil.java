// Stand-in for the tax base module's metadata helper, written from this project's calls. The
// store keeps no schema, so the fields are those the entity's stored rows hold.
package kd.taxc.bdtaxr.common.util.metadata;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.Store;

public class MetadataUtil {

    /** Every header field key and every entry field as "entry.field", comma separated. */
    public static String getAllSubFieldString(String entity) {
        Set<String> fields = new LinkedHashSet<>();
        fields.add("id");
        for (DynamicObject row : Store.get().rows(entity)) {
            for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
                if (e.getValue() instanceof DynamicObjectCollection) {
                    for (DynamicObject entryRow : (DynamicObjectCollection) e.getValue()) {
                        for (String key : entryRow.getValues().keySet()) {
                            if (!"id".equals(key) && !"seq".equals(key)) {
                                fields.add(e.getKey() + "." + key);
                            }
                        }
                    }
                } else {
                    fields.add(e.getKey());
                }
            }
        }
        return String.join(",", fields);
    }
}
