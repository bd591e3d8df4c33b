// The stand-in's in-memory data store (DESIGN §3): one table per entity, rows as DynamicObjects,
// ids unique across tables. Rows go in and come out as copies whose references are live.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Store {

    private static Store current = new Store();

    private final Map<String, Map<Long, DynamicObject>> tables = new HashMap<>();
    private final Map<Long, String> entityOfId = new HashMap<>();
    private long nextId = 1_000_000L;
    /** The distributed cache (key to value and expiry time) and the scheduler's queued jobs. */
    private final Map<String, Object[]> cache = new HashMap<>();
    private final List<Object[]> jobs = new ArrayList<>();
    /** The code rules' counters, per entity. */

    public static Store get() {
        return current;
    }

    /** Empties the store (a new script or test). */
    public static void reset() {
        current = new Store();
    }

    private Map<Long, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(Registry.get().tableOf(entity), k -> new LinkedHashMap<>());
    }

    public Map<String, Object[]> cache() {
        return cache;
    }

    public List<Object[]> jobs() {
        return jobs;
    }

    public String entityOf(long id) {
        String entity = id == 0 ? null : entityOfId.get(id);
        if (entity == null && id != 0) {
            // An entry row that a view entity shows as its own row (e.g. tctb_datasource_entry).
            for (String view : Registry.get().entryViews()) {
                if (rows(view).stream().anyMatch(row -> Values.toLong(row.getPkValue()) == id)) {
                    return view;
                }
            }
        }
        return entity;
    }

    public synchronized long newId() {
        return nextId++;
    }

    /** Writes the object (a new id when it has none, given back to the object). */
    public synchronized DynamicObject put(String entity, DynamicObject obj) {
        long id = Values.toLong(obj.getPkValue());
        if (id == 0) {
            id = newId();
            obj.set("id", id);
        }
        String owner = entityOfId.get(id);
        if (owner != null && !Registry.get().tableOf(owner).equals(Registry.get().tableOf(entity))) {
            throw new IllegalArgumentException("id " + id + " is already a row of " + owner);
        }
        nextId = Math.max(nextId, id + 1);
        DynamicObject copy = copy(obj, entity);
        for (String field : Registry.get().intFields(entity)) {
            if (copy.getValues().get(field) instanceof Number) {
                copy.getValues().put(field, ((Number) copy.getValues().get(field)).intValue());
            }
        }
        if (copy.getValues().containsKey("parent") && copy.getValues().containsKey("number")) {
            DynamicObject parent = copy.getDynamicObject("parent");
            String prefix = parent == null ? null : parent.getString("longnumber");
            copy.getValues().put("longnumber", prefix == null ? copy.getString("number") : prefix + "." + copy.getString("number"));
        }
        table(entity).put(id, copy);
        entityOfId.put(id, entity);
        return obj;
    }

    public synchronized void delete(String entity, Object id) {
        long pk = Values.toLong(id);
        if (table(entity).remove(pk) != null) {
            entityOfId.remove(pk);
        }
    }

    public synchronized List<DynamicObject> rows(String entity) {
        List<DynamicObject> out = new ArrayList<>();
        String table = Registry.get().tableOf(entity);
        int dot = table.indexOf('.');
        if (dot > 0) {
            // A view of an entry ("entity.entry"): the entry rows of every row of that entity.
            for (DynamicObject row : rows(table.substring(0, dot))) {
                out.addAll(row.getDynamicObjectCollection(table.substring(dot + 1)));
            }
            return out;
        }
        for (DynamicObject row : table(entity).values()) {
            out.add(copy(row, entity));
        }
        return out;
    }

    public synchronized DynamicObject findById(long id) {
        String entity = entityOf(id);
        if (entity != null && !entityOfId.containsKey(id)) {
            return rows(entity).stream().filter(row -> Values.toLong(row.getPkValue()) == id).findFirst().orElse(null);
        }
        DynamicObject row = entity == null ? null : table(entity).get(id);
        return row == null ? null : copy(row, entity);
    }

    public DynamicObject sample(String entity) {
        List<DynamicObject> rows = rows(entity);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** A deep copy: entries copied (entry rows get ids), references kept as live references. */
    private DynamicObject copy(DynamicObject obj, String entity) {
        DynamicObject copy = new DynamicObject(entity);
        for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
            copy.getValues().put(e.getKey(), copyValue(e.getValue(), copy));
        }
        return copy;
    }

    private Object copyValue(Object v, DynamicObject owner) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = new DynamicObjectCollection(owner);
            for (DynamicObject row : (DynamicObjectCollection) v) {
                if (Values.toLong(row.getPkValue()) == 0) {
                    row.getValues().put("id", newId());
                }
                rows.add(copy(row, row.getEntityName()));
            }
            return rows;
        }
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            if (Values.isTextKey(ref.getPkValue())) {
                return copy(ref, ref.getEntityName());
            }
            long id = Values.toLong(ref.getPkValue());
            return id == 0 ? null : DynamicObject.reference(ref.getEntityName(), id);
        }
        return v;
    }
}
