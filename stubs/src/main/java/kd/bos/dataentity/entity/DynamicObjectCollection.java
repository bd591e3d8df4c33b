// Stand-in for the host platform's entry collection, written from this project's calls.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private DynamicObject parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObject parent) {
        this.parent = parent;
    }

    public DynamicObjectCollection(Object type, Object parent, Collection<DynamicObject> rows) {
        this.parent = parent instanceof DynamicObject ? (DynamicObject) parent : null;
        addAll(rows);
    }

    public DynamicObject getParent() {
        return parent;
    }

    /** A new row laid out as the host lays entry rows out: id (none yet), then seq. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject();
        row.getValues().put("id", null);
        row.set("seq", size() + 1);
        add(row);
        return row;
    }
}
