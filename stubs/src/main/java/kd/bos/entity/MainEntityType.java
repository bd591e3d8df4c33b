// Stand-in for the host platform's entity metadata, written from this project's calls. The
// properties are those an object of the entity holds (the store keeps no schema).
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;
import standin.Store;

public class MainEntityType implements IDataEntityType {

    private final String name;
    private final DynamicObject sample;

    public MainEntityType(String name, DynamicObject sample) {
        this.name = name;
        this.sample = sample;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
        DynamicObject row = sample != null ? sample : Store.get().sample(name);
        if (row != null) {
            for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
                final String key = e.getKey();
                properties.add(e.getValue() instanceof DynamicObjectCollection ? new EntryProp(key) : () -> key);
            }
        }
        return properties;
    }

    @Override
    public IDataEntityProperty findProperty(String name) {
        for (IDataEntityProperty p : getProperties()) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }
}
