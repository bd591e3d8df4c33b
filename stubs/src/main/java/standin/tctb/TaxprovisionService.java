// Stand-in for the provision service of another module (reached through DispatchServiceHelper),
// written from this project's calls: it records each provision bill it is sent as a store row of
// "standin_taxprovision" (the request's fields as sent) and answers success per bill number
// ("entitynumber"), with the ids of the rows it wrote for that number.
package standin.tctb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import standin.Store;

public final class TaxprovisionService {

    private TaxprovisionService() {
    }

    public static String createTaxprovision(String json) {
        Map<String, String> created = new LinkedHashMap<>();
        for (Object item : JSON.parseArray(json)) {
            DynamicObject bill = new DynamicObject("standin_taxprovision");
            bill.getValues().putAll((JSONObject) item);
            Store.get().put("standin_taxprovision", bill);
            created.merge(bill.getString("entitynumber"), bill.getString("id"), (a, b) -> a + "," + b);
        }
        List<Map<String, String>> data = new ArrayList<>();
        created.forEach((billNo, ids) -> data.add(Collections.singletonMap(billNo, ids)));
        return JSON.toJSONString(new BaseResult(BaseResult.OK, null, data));
    }
}
