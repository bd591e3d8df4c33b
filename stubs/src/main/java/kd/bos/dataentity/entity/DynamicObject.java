// Stand-in for the host platform's data object, written from this project's calls: a schemaless
// map of properties; references are objects carrying at least "id", resolved live from standin.Store.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import standin.Store;
import standin.Values;

public class DynamicObject {

    private String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();
    /** A reference read from the store: its other properties are loaded on first use. */
    private boolean lazy;

    public DynamicObject() {
    }

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject(IDataEntityType type) {
        this.entityName = type == null ? null : type.getName();
    }

    /** A live reference to the stored row with this id. */
    public static DynamicObject reference(String entityName, long id) {
        DynamicObject ref = new DynamicObject(entityName);
        ref.values.put("id", id);
        ref.lazy = true;
        return ref;
    }

    private void resolve() {
        if (lazy) {
            lazy = false;
            DynamicObject row = Store.get().findById(Values.toLong(values.get("id")));
            if (row != null) {
                if (entityName == null) {
                    entityName = row.entityName;
                }
                values.putAll(row.values);
            }
        }
    }

    public String getEntityName() {
        return entityName;
    }

    public Map<String, Object> getValues() {
        resolve();
        return values;
    }

    public IDataEntityType getDataEntityType() {
        resolve();
        return new MainEntityType(entityName, this);
    }

    public IDataEntityType getDynamicObjectType() {
        return getDataEntityType();
    }

    public boolean containsProperty(String name) {
        resolve();
        return values.containsKey(name);
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? 0L : id;
    }

    public Object get(String path) {
        if (!"id".equals(path)) {
            resolve();
        }
        if (values.containsKey(path)) {
            return values.get(path);
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            return null;
        }
        Object head = get(path.substring(0, dot));
        DynamicObject next = Values.asReference(head);
        return next == null ? null : next.get(path.substring(dot + 1));
    }

    public void set(String name, Object value) {
        resolve();
        values.put(name, Values.forSet(name, value, values.get(name)));
    }

    public String getString(String path) {
        return Values.toStr(get(path));
    }

    public long getLong(String path) {
        return Values.toLong(get(path));
    }

    /** The value of the property at this index, in the order the object holds its properties. */
    public long getLong(int index) {
        resolve();
        return Values.toLong(new ArrayList<>(values.values()).get(index));
    }

    public int getInt(int index) {
        return (int) getLong(index);
    }

    public int getInt(String path) {
        return (int) Values.toLong(get(path));
    }

    public boolean getBoolean(String path) {
        return Values.toBool(get(path));
    }

    public BigDecimal getBigDecimal(String path) {
        return Values.toDecimal(get(path));
    }

    public Date getDate(String path) {
        return Values.toDate(get(path));
    }

    public DynamicObject getDynamicObject(String path) {
        return Values.asReference(get(path));
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        Object value = get(path);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection entry = new DynamicObjectCollection(this);
        if (path.indexOf('.') < 0) {
            values.put(path, entry);
        }
        return entry;
    }

    @Override
    public String toString() {
        return (entityName == null ? "" : entityName) + (lazy ? "{id=" + values.get("id") + "}" : values.toString());
    }
}
