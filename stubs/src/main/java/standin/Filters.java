// The stand-in's filter evaluation (DESIGN §3): paths through references and entries, where a row
// matches when any entry row matches, unless an entry row is pinned (one row of a query's fan-out).
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public final class Filters {

    private Filters() {
    }

    public static boolean matches(DynamicObject row, QFilter[] filters) {
        return matches(row, filters, Collections.emptyMap());
    }

    static boolean matches(DynamicObject row, QFilter[] filters, Map<String, DynamicObject> pinned) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !matches(row, f, pinned)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean matches(DynamicObject row, QFilter f, Map<String, DynamicObject> pinned) {
        boolean result = condition(row, f, pinned);
        for (Object[] nest : f.getNests()) {
            QFilter other = (QFilter) nest[1];
            result = "and".equals(nest[0]) ? result && matches(row, other, pinned) : result || matches(row, other, pinned);
        }
        return result;
    }

    private static boolean condition(DynamicObject row, QFilter f, Map<String, DynamicObject> pinned) {
        List<Object> values = values(row, f.getProperty(), pinned);
        if (values.isEmpty()) {
            values.add(null);
        }
        String cp = f.getCP();
        boolean negated = cp.startsWith("not ") || "!=".equals(cp) || "<>".equals(cp) || "is not null".equals(cp);
        for (Object v : values) {
            if (test(v, negated ? positive(cp) : cp, f.getValue()) != negated) {
                return true;
            }
        }
        return false;
    }

    private static String positive(String cp) {
        switch (cp) {
            case "!=":
            case "<>":
                return "=";
            case "is not null":
                return "is null";
            default:
                return cp.substring(4);
        }
    }

    private static boolean test(Object v, String cp, Object value) {
        switch (cp) {
            case "=":
                return Values.same(v, value);
            case ">":
                return v != null && Values.compare(v, value) > 0;
            case ">=":
                return v != null && Values.compare(v, value) >= 0;
            case "<":
                return v != null && Values.compare(v, value) < 0;
            case "<=":
                return v != null && Values.compare(v, value) <= 0;
            case "in":
                for (Object item : items(value)) {
                    if (Values.same(v, item)) {
                        return true;
                    }
                }
                return false;
            case "like":
                return v != null && Values.toStr(v).matches(
                        ("\\Q" + value + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"));
            case "is null":
                return v == null || "".equals(v);
            default:
                throw new UnsupportedOperationException("filter operator " + cp);
        }
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long l : (long[]) value) {
                list.add(l);
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    /** Every value the path reaches from the row (several through an entry). */
    public static List<Object> values(DynamicObject row, String path, Map<String, DynamicObject> pinned) {
        List<Object> out = new ArrayList<>();
        if (row == null) {
            out.add(null);
            return out;
        }
        if (row.getValues().containsKey(path)) {
            Object v = row.getValues().get(path);
            out.add(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            return out;
        }
        int dot = path.indexOf('.');
        String name = dot < 0 ? path : path.substring(0, dot);
        String rest = dot < 0 ? null : path.substring(dot + 1);
        Object v = row.getValues().get(name);
        if (v == null && !row.getValues().containsKey(name)) {
            for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
                if (e.getValue() instanceof DynamicObjectCollection) {
                    for (DynamicObject entryRow : rows(e.getKey(), (DynamicObjectCollection) e.getValue(), pinned)) {
                        if (entryRow.getValues().containsKey(name)) {
                            out.addAll(values(entryRow, path, pinned));
                        }
                    }
                }
            }
            if (out.isEmpty()) {
                out.add(null);
            }
            return out;
        }
        if (v instanceof DynamicObjectCollection) {
            for (DynamicObject entryRow : rows(name, (DynamicObjectCollection) v, pinned)) {
                if (rest != null) {
                    out.addAll(values(entryRow, rest, pinned));
                } else {
                    out.add(entryRow.getValues().containsKey("fbasedataid") ? entryRow.get("fbasedataid") : entryRow);
                }
            }
            return out;
        }
        if (rest == null) {
            out.add(v);
            return out;
        }
        DynamicObject ref = Values.asReference(v);
        if (ref == null) {
            out.add(null);
        } else if ("id".equals(rest)) {
            out.add(ref.getPkValue());
        } else {
            out.addAll(values(ref, rest, pinned));
        }
        return out;
    }

    private static List<DynamicObject> rows(String entry, DynamicObjectCollection all, Map<String, DynamicObject> pinned) {
        DynamicObject one = pinned.get(entry);
        return one != null ? Collections.singletonList(one) : all;
    }
}
