// Stand-in for the host platform's list filter column, written from this project's calls.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilterColumn {

    private final String fieldName;
    private final List<Object> defaultValues = new ArrayList<>();

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(Object... values) {
        defaultValues.clear();
        defaultValues.addAll(Arrays.asList(values));
    }

    public void setDefaultValue(Object value) {
        defaultValues.clear();
        if (value != null) {
            defaultValues.add(value);
        }
    }
}
