// Stand-in for the host platform's query service, written from this project's calls: flat rows
// from the in-memory store (standin.Queries).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Queries;
import standin.RowSet;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return Queries.query(entity, fields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return Queries.query(entity, fields, filters, orderBy);
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = Queries.query(entity, fields, filters, null);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The query's rows as a row set whose fields are the selected names (or their aliases). */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = Queries.query(entity, fields, filters, orderBy);
        List<String> names = new ArrayList<>();
        for (String field : fields.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+(as\\s+)?");
            names.add(parts[parts.length - 1]);
        }
        List<Object[]> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            values.add(row.getValues().values().toArray());
        }
        return new RowSet(new RowMeta(names.toArray(new String[0])), values);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Queries.load(entity, filters, null).isEmpty();
    }

    public static boolean exists(String entity, Object pk) {
        return exists(entity, new QFilter[]{new QFilter("id", "=", pk)});
    }
}
