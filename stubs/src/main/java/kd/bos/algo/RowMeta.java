// Stand-in for the host platform's row layout, written from this project's calls.
package kd.bos.algo;

import java.util.Arrays;
import java.util.List;

public class RowMeta {

    private final List<String> fieldNames;

    public RowMeta(String[] fieldNames) {
        this.fieldNames = Arrays.asList(fieldNames);
    }

    public String[] getFieldNames() {
        return fieldNames.toArray(new String[0]);
    }

    public int getFieldIndex(String name) {
        int index = fieldNames.indexOf(name);
        if (index < 0) {
            throw new IllegalArgumentException("no field " + name);
        }
        return index;
    }
}
