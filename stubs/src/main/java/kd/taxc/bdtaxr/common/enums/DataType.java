// Stand-in for the tax base module's fetch data types, written from this project's calls: the two
// types whose detail rows need a VAT rate.
package kd.taxc.bdtaxr.common.enums;

public enum DataType {
    JSFLQS("jsflqs"),
    CYSLDSQS("cysldsqs");

    private final String code;

    DataType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
