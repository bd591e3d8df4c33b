// Stand-in for the tax base module's error codes, written from this project's calls.
package kd.taxc.bdtaxr.common.errorcode;

public enum TaxcErrorCode {
    TAXC_SUCCESS_CODE("200");

    private final String code;

    TaxcErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
