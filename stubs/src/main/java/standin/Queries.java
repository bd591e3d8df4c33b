// The stand-in's query engine (DESIGN §3): filters over the store, flat rows keyed by the selected
// names (one row per entry row when an entry's field is selected), ordering.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class Queries {

    private Queries() {
    }

    /** Whole objects of the entity that match, in order. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : Store.get().rows(entity)) {
            if (Filters.matches(row, filters)) {
                refer(row, entity);
                out.add(row);
            }
        }
        sort(out, orderBy);
        return out;
    }

    /** A loaded field the registry names as a reference holds the stored row, whether the code saved its id or the row. */
    private static void refer(DynamicObject row, String entity) {
        for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) e.getValue()).forEach(r -> refer(r, entity));
            } else if (Registry.get().refEntity(entity, e.getKey()) != null) {
                e.setValue(Values.reference(e.getKey(), e.getValue(), null));
            }
        }
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        List<String[]> selected = new ArrayList<>();
        for (String field : fields.split(",")) {
            String f = field.trim();
            if (f.isEmpty()) {
                continue;
            }
            String[] parts = f.split("(?i)\\s+(as\\s+)?");
            selected.add(new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
        }
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : Store.get().rows(entity)) {
            if (!Filters.matches(row, filters)) {
                continue;
            }
            Set<String> entries = new LinkedHashSet<>();
            for (String[] s : selected) {
                String entry = entryOf(row, s[0]);
                if (entry != null) {
                    entries.add(entry);
                }
            }
            for (Map<String, DynamicObject> pinned : fanOut(row, new ArrayList<>(entries))) {
                if (!Filters.matches(row, filters, pinned)) {
                    continue;
                }
                DynamicObject flat = new DynamicObject();
                for (String[] s : selected) {
                    Object v = Filters.values(row, s[0], pinned).get(0);
                    if (v instanceof DynamicObject) {
                        v = ((DynamicObject) v).getPkValue();
                    }
                    if (v == null && (s[0].endsWith(".id") || Registry.get().refEntity(entity, s[0]) != null)) {
                        v = 0L;
                    }
                    flat.getValues().put(s[1], v instanceof DynamicObjectCollection ? null : v);
                }
                out.add(flat);
            }
        }
        sort(out, orderBy);
        DynamicObjectCollection result = new DynamicObjectCollection();
        result.addAll(out);
        return result;
    }

    private static String entryOf(DynamicObject row, String path) {
        String name = path.split("\\.")[0];
        Object v = row.getValues().get(name);
        if (v instanceof DynamicObjectCollection) {
            return name;
        }
        if (v == null && !row.getValues().containsKey(name)) {
            for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
                if (e.getValue() instanceof DynamicObjectCollection) {
                    for (DynamicObject r : (DynamicObjectCollection) e.getValue()) {
                        if (r.getValues().containsKey(name)) {
                            return e.getKey();
                        }
                    }
                }
            }
        }
        return null;
    }

    private static List<Map<String, DynamicObject>> fanOut(DynamicObject row, List<String> entries) {
        List<Map<String, DynamicObject>> combos = new ArrayList<>();
        combos.add(new HashMap<>());
        for (String entry : entries) {
            DynamicObjectCollection rows = row.getDynamicObjectCollection(entry);
            if (rows.isEmpty()) {
                continue;
            }
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> combo : combos) {
                for (DynamicObject r : rows) {
                    Map<String, DynamicObject> m = new HashMap<>(combo);
                    m.put(entry, r);
                    next.add(m);
                }
            }
            combos = next;
        }
        return combos;
    }

    static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<DynamicObject> order = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String path = words[0];
            Comparator<DynamicObject> c = (a, b) -> Values.compare(first(a, path), first(b, path));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                c = c.reversed();
            }
            order = order == null ? c : order.thenComparing(c);
        }
        rows.sort(order);
    }

    private static Object first(DynamicObject row, String path) {
        return Filters.values(row, path, new HashMap<>()).get(0);
    }

}
