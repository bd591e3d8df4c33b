// Stand-in for the tax base module's service reply, written from this project's calls: a code
// (OK on success), a message and the data, read back from JSON.
package kd.taxc.bdtaxr.common.declare.model.result;

public class BaseResult {

    public static final String OK = "200";

    private String code;
    private String message;
    private Object data;

    public BaseResult() {
    }

    public BaseResult(String code, String message, Object data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
