// The stand-in's value rules (DESIGN §3): empty values, conversions, and how filters compare.
package standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;

public final class Values {

    private Values() {
    }

    public static boolean isEmpty(Object o) {
        if (o == null) {
            return true;
        }
        if (o instanceof CharSequence) {
            return ((CharSequence) o).length() == 0;
        }
        if (o instanceof Collection) {
            return ((Collection<?>) o).isEmpty();
        }
        if (o instanceof Map) {
            return ((Map<?, ?>) o).isEmpty();
        }
        if (o.getClass().isArray()) {
            return java.lang.reflect.Array.getLength(o) == 0;
        }
        if (o instanceof BigDecimal) {
            return ((BigDecimal) o).signum() == 0;
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue() == 0;
        }
        return false;
    }

    /** A reference whose key is text (e.g. a template type) is held whole in the row, not looked up. */
    static boolean isTextKey(Object pk) {
        return pk instanceof String && !isLongText(pk);
    }

    static boolean isLongText(Object o) {
        return o instanceof String && ((String) o).matches("-?[1-9]\\d{0,17}");
    }

    /** What {@code set} stores: a multi-reference value becomes its rows; a value set on a field holding a reference, a reference. */
    public static Object forSet(String name, Object value, Object old) {
        if (value instanceof Object[] || value instanceof List && old instanceof MulBasedataDynamicObjectCollection) {
            // A multi-reference value: one row per id, laid out as pk, fbasedataid, fbasedataid_id.
            MulBasedataDynamicObjectCollection rows = new MulBasedataDynamicObjectCollection();
            for (Object id : value instanceof Object[] ? Arrays.asList((Object[]) value) : (List<?>) value) {
                DynamicObject row = new DynamicObject();
                row.getValues().put("id", Store.get().newId());
                row.getValues().put("fbasedataid", asReference(id));
                row.getValues().put("fbasedataid_id", toLong(id));
                rows.add(row);
            }
            return rows;
        }
        return old instanceof DynamicObject ? reference(name, value, old) : value;
    }

    /** A Long or numeric String naming a stored row becomes a reference (a reference field's value, a script's data). */
    public static Object reference(String name, Object value, Object old) {
        if ("id".equals(name) || "seq".equals(name) || !(value instanceof Long || isLongText(value))) {
            return value;
        }
        long id = toLong(value);
        String entity = Store.get().entityOf(id);
        if (entity != null) {
            return DynamicObject.reference(entity, id);
        }
        if (old instanceof DynamicObject) {
            return id == 0 ? null : DynamicObject.reference(null, id);
        }
        return value;
    }

    public static DynamicObject asReference(Object o) {
        if (o instanceof DynamicObject) {
            return (DynamicObject) o;
        }
        if (o instanceof Long || isLongText(o)) {
            long id = toLong(o);
            String entity = Store.get().entityOf(id);
            return entity == null ? null : DynamicObject.reference(entity, id);
        }
        return null;
    }

    public static String toStr(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) o).getPkValue());
        }
        if (o instanceof BigDecimal) {
            return ((BigDecimal) o).toPlainString();
        }
        if (o instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) o);
        }
        return o.toString();
    }

    public static long toLong(Object o) {
        if (o == null) {
            return 0L;
        }
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        if (o instanceof Boolean) {
            return (Boolean) o ? 1L : 0L;
        }
        if (o instanceof DynamicObject) {
            return toLong(((DynamicObject) o).getPkValue());
        }
        String s = o.toString().trim();
        if (s.isEmpty()) {
            return 0L;
        }
        return new BigDecimal(s).longValue();
    }

    public static boolean toBool(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue() != 0;
        }
        return o != null && ("1".equals(o.toString()) || "true".equalsIgnoreCase(o.toString()));
    }

    public static BigDecimal toDecimal(Object o) {
        if (o == null || "".equals(o)) {
            return BigDecimal.ZERO;
        }
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof DynamicObject) {
            return toDecimal(((DynamicObject) o).getPkValue());
        }
        return new BigDecimal(o.toString().trim());
    }

    public static Date toDate(Object o) {
        if (o == null || o instanceof Date) {
            return (Date) o;
        }
        if (o instanceof Number) {
            return new Date(((Number) o).longValue());
        }
        String s = o.toString();
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    /** The form in which filters compare a value: references by id, flags and numbers as numbers. */
    static Object canonical(Object o) {
        if (o instanceof DynamicObject) {
            o = ((DynamicObject) o).getPkValue();
        }
        if (o instanceof Boolean) {
            return (Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if ("true".equals(o)) {
            return BigDecimal.ONE;
        }
        if ("false".equals(o)) {
            return BigDecimal.ZERO;
        }
        if (o instanceof Number || (o instanceof String && ((String) o).matches("-?\\d+(\\.\\d+)?"))) {
            return new BigDecimal(o.toString()).stripTrailingZeros();
        }
        if (o instanceof DynamicObjectCollection) {
            return null;
        }
        return o;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        Object x = canonical(a);
        Object y = canonical(b);
        if (x == null || y == null) {
            return x == y ? 0 : (x == null ? -1 : 1);
        }
        if (x instanceof Date || y instanceof Date) {
            return toDate(x).compareTo(toDate(y));
        }
        if (x instanceof BigDecimal && y instanceof BigDecimal) {
            return ((BigDecimal) x).compareTo((BigDecimal) y);
        }
        if (x.getClass() == y.getClass() && x instanceof Comparable) {
            return ((Comparable) x).compareTo(y);
        }
        return x.toString().compareTo(y.toString());
    }

    static boolean same(Object a, Object b) {
        Object x = canonical(a);
        Object y = canonical(b);
        if (x == null) {
            return y == null || BigDecimal.ZERO.equals(y) || "".equals(y);
        }
        if (y == null) {
            return BigDecimal.ZERO.equals(x) || "".equals(x);
        }
        return compare(x, y) == 0;
    }
}
