// Stand-in for the tax base module's dynamic-row helper, written from this project's calls: a
// dynamic cell's unique value names it without its row number, which moves as rows come and go:
// "<row prefix>#<column>#<identity values>" ("zcycgl_zsxcy_cyxm#1#zcycgl_bnbd_zdqs" with item 11
// gives "zcycgl_zsxcy_cyxm#zcycgl_bnbd_zdqs#11").
package kd.taxc.bdtaxr.common.refactor.template.dynamic;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DynamicRowService {

    public static String getDynamicUniqueValue(String rowName, Map<String, String> identityValues, String identityColumns) {
        String[] parts = rowName.split("#");
        List<String> values = new ArrayList<>();
        for (String column : identityColumns.split(",")) {
            if (identityValues.containsKey(column)) {
                values.add(identityValues.get(column));
            }
        }
        return parts[0] + "#" + parts[parts.length - 1] + "#" + String.join("_", values);
    }
}
