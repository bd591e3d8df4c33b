// What the host shows a user (DESIGN §5): notifications, confirms, changed values, enable and
// visible changes, lookups and forms opened, recorded in order for the runner and the tests.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;

public final class Journal {

    private static final List<String> LINES = new ArrayList<>();

    private Journal() {
    }

    public static synchronized void add(String line) {
        LINES.add(line);
    }

    /** The lines recorded since the last call, removed. */
    public static synchronized List<String> take() {
        List<String> out = new ArrayList<>(LINES);
        LINES.clear();
        return out;
    }

    /** A value as a user would read it: a reference by its id. */
    @SuppressWarnings("unchecked")
    public static String show(Object value) {
        if (value instanceof DynamicObject) {
            return "#" + ((DynamicObject) value).getPkValue();
        }
        if (value instanceof MulBasedataDynamicObjectCollection) {
            return ((Collection<DynamicObject>) value).stream().map(row -> show(row.get("fbasedataid"))).collect(Collectors.joining(", ", "[", "]"));
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(Journal::show).collect(Collectors.joining(", ", "[", "]"));
        }
        return Values.toStr(value);
    }
}
