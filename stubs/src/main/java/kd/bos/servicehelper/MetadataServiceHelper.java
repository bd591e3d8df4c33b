// Stand-in for the host platform's metadata service, written from this project's calls.
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entity) {
        return new MainEntityType(entity, null);
    }
}
