// Stand-in for the host platform's entity property, written from this project's calls.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();
}
