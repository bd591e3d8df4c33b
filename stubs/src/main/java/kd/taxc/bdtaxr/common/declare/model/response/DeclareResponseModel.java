// Stand-in for the tax base module's declaration-report response, written from this project's
// calls: the report's cells (cell key to value).
package kd.taxc.bdtaxr.common.declare.model.response;

import java.util.HashMap;
import java.util.Map;

public class DeclareResponseModel {

    private Map<String, String> data = new HashMap<>();

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }
}
