// Stand-in for the host platform's save service, written from this project's calls: writes to the
// in-memory store without running operation plug-ins.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class SaveServiceHelper {

    /** Writes a stored object back. */
    public static void update(DynamicObject object) {
        save(new DynamicObject[]{object});
    }

    public static Object[] save(DynamicObject[] objects) {
        Object[] ids = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            ids[i] = Store.get().put(objects[i].getEntityName(), objects[i]).getPkValue();
        }
        return ids;
    }
}
