// Stand-in for the host platform's entity type, written from this project's calls.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {

    String getName();

    DataEntityPropertyCollection getProperties();

    IDataEntityProperty findProperty(String name);
}
