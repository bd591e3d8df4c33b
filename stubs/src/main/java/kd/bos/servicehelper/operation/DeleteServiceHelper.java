// Stand-in for the host platform's delete service, written from this project's calls.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import standin.Queries;
import standin.Store;

public class DeleteServiceHelper {

    public static void delete(IDataEntityType type, Object[] pks) {
        for (Object pk : pks) {
            Store.get().delete(type.getName(), pk);
        }
    }

    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject row : Queries.load(entity, filters, null)) {
            Store.get().delete(entity, row.getPkValue());
            count++;
        }
        return count;
    }
}
