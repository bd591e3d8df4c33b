// Stand-in for the host platform's ORM helper, written from this project's calls: the entity type
// of a class is named by the class.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;

public class OrmUtils {

    public static IDataEntityType getDataEntityType(Class<?> type) {
        return new MainEntityType(type.getName(), null);
    }
}
