// Stand-in for the host platform's business-data service, written from this project's calls:
// whole objects from the in-memory store, whatever the field list.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import standin.Queries;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return load(entity, fields, filters, null);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
        return Queries.load(entity, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, IDataEntityType type) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = loadSingle(pk, type.getName());
            if (row != null) {
                out.add(row);
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        List<DynamicObject> rows = Queries.load(entity, new QFilter[]{new QFilter("id", "=", pk)}, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * Goes straight to the store through loadSingle and ignores fields, so there is no cache here,
     * unlike the platform's version, which serves the object from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> rows = Queries.load(entity, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(entity);
    }
}
