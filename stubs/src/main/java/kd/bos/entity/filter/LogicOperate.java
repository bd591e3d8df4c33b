// Stand-in for the host platform's filter-row logic operators, written from this project's calls.
package kd.bos.entity.filter;

public enum LogicOperate {
    AND("and");

    private final String value;

    LogicOperate(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
