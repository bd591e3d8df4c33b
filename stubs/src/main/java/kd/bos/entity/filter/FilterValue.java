// Stand-in for the host platform's filter-row value, written from this project's calls: an id and a
// value (the value is what the row compares with).
package kd.bos.entity.filter;

public class FilterValue {

    public String id;
    public Object value;

    public void setId(String id) {
        this.id = id;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
