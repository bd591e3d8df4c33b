// Stand-in for the host platform's filter compare types, written from this project's calls: the id
// of a compare type is the filter operator it stands for.
package kd.bos.entity.filter;

public enum CompareTypeEnum {
    EQUAL("=");

    private final String id;

    CompareTypeEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
