// The stand-in's form data model (DESIGN §3): setValue stores the value, records it, then fires
// propertyChanged on the view's plug-ins with the old and new value.
package standin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DataModel implements IDataModel {

    private final FormView view;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private boolean changed;

    public DataModel(FormView view, DynamicObject data) {
        this.view = view;
        this.data = data;
    }

    void setData(DynamicObject data) {
        this.data = data;
    }

    /** The entry the registry declares this field in, or null for a header field. */
    String entryOf(String key) {
        return Registry.get().entryOfField(view.getEntityId(), key);
    }

    private DynamicObject holder(String key, int row) {
        String entry = entryOf(key);
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int index = row >= 0 ? row : currentRows.getOrDefault(entry, 0);
        return index < rows.size() ? rows.get(index) : null;
    }

    @Override
    public Object getValue(String key) {
        if ("id".equals(key)) {
            return data.getPkValue();
        }
        DynamicObject holder = holder(key, -1);
        return holder == null ? null : holder.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject holder = holder(key, row);
        return holder == null ? null : holder.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject holder = holder(key, row);
        if (holder == null) {
            throw new IllegalArgumentException("no row " + row + " for field " + key);
        }
        change(holder, key, value, row < 0 ? currentRows.getOrDefault(entryOf(key), 0) : row);
    }

    /** What a field set to this value holds: on a reference field (the form's refs name it) the stored row an id names. */
    public Object valueFor(String key, Object value, Object old) {
        return Registry.get().refEntity(view.getEntityId(), key) == null ? value : Values.reference(key, value, old);
    }

    /** Sets a field of the given object (the header or an entry row) as a user's edit would. */
    public void change(DynamicObject holder, String key, Object value, int row) {
        Object old = holder.get(key);
        holder.set(key, valueFor(key, value, old));
        Object now = holder.get(key);
        if (!(now instanceof DynamicObjectCollection) && Values.same(old, now) && (old == null) == (now == null)) {
            return;
        }
        changed = true;
        if (holder == data) {
            view.shown(key, now);
        }
        Journal.add(view.tag() + key + (holder == data ? "" : "[" + row + "]") + " = " + Journal.show(now));
        PropertyChangedArgs args = new PropertyChangedArgs(() -> key, new ChangeData[]{new ChangeData(row, holder, old, now)});
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.propertyChanged(args);
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    /** An entry's rows; a sub-entry's (one the registry gives a parent entry) under the parent's current row. */
    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = Registry.get().parentEntry(view.getEntityId(), entryKey);
        if (parent == null) {
            return data.getDynamicObjectCollection(entryKey);
        }
        DynamicObjectCollection parentRows = getEntryEntity(parent);
        int index = currentRows.getOrDefault(parent, 0);
        return index < parentRows.size() ? parentRows.get(index).getDynamicObjectCollection(entryKey) : new DynamicObjectCollection();
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        getEntryEntity(entryKey).addNew();
        changed = true;
        return getEntryRowCount(entryKey) - 1;
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        changed = true;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public boolean isDataChanged() {
        return changed;
    }
}
