// Stand-in for the tax base module's service result, written from this project's calls: a code,
// a message and the data; successful when the code is the success code.
package kd.taxc.bdtaxr.common.dto;

import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;

public class TaxResult<T> {

    private final String code;
    private final String message;
    private final T data;

    public TaxResult(String code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    public boolean isSuccess() {
        return TaxcErrorCode.TAXC_SUCCESS_CODE.getCode().equals(code);
    }
}
