// Stand-in for the host platform's row layout factory, written from this project's calls.
package kd.bos.algo;

public class RowMetaFactory {

    public static RowMeta createRowMeta(String[] fieldNames, DataType[] dataTypes) {
        return new RowMeta(fieldNames);
    }
}
