// Stand-in for the host platform's entry property, written from this project's calls.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class EntryProp implements IDataEntityProperty {

    private final String name;

    public EntryProp(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
