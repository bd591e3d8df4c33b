// Stand-in for the host platform's query filter, written from this project's calls. and/or change
// and return the receiver and apply left to right: a.and(b).or(c) is (a and b) or c. Evaluation
// against stored rows is done by standin.Filters.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The joined filters, each as {"and"|"or", QFilter}, in the order they were added. */
    public List<Object[]> getNests() {
        return nests;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + (cp.contains("null") ? "" : " " + show(value)));
        for (Object[] n : nests) {
            sb.insert(0, "(").append(" ").append(n[0]).append(" ").append(n[1]).append(")");
        }
        return sb.toString();
    }

    private static String show(Object v) {
        if (v instanceof Object[]) {
            return java.util.Arrays.toString((Object[]) v);
        }
        return v instanceof String ? "'" + v + "'" : String.valueOf(v);
    }
}
