// Stand-in for the host platform's operation result, written from this project's calls.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success = true;
    private String message;
    private final List<String> errors = new ArrayList<>();
    private final List<Object> successPkIds = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message != null ? message : String.join("\n", errors);
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /** The validation errors, one message each. */
    public List<String> getErrors() {
        return errors;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }
}
