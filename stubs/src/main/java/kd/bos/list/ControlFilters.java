// Stand-in for the host platform's list filter values, written from this project's calls.
package kd.bos.list;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {

    private final Map<String, List<Object>> filters = new HashMap<>();

    public List<Object> getFilter(String fieldName) {
        return filters.get(fieldName);
    }

    public Map<String, List<Object>> getFilters() {
        return filters;
    }

    public void setFilter(String fieldName, List<Object> values) {
        filters.put(fieldName, values);
    }
}
