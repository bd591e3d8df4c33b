// Stand-in for the tax base module's collection helper, written from this project's calls.
package kd.taxc.bdtaxr.common.db;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicObjectCollectionUtil {

    /** The non-empty values at this path (e.g. "org.id") of the rows. */
    public static Set<Object> getPkValueSet(DynamicObjectCollection rows, String path) {
        return rows.stream().map(row -> row.get(path)).filter(Objects::nonNull)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
