// Stand-in for the host platform's metadata cache, written from this project's calls.
package kd.bos.entity;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entity) {
        return new MainEntityType(entity, null);
    }
}
