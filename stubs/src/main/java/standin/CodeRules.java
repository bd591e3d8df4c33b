// The stand-in's code rules (DESIGN §3): one counter per entity in the store; a number is the
// entity's name and the counter ("itp_draft_query_list-0001").
package standin;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRules implements ICodeRuleService {

    @Override
    public String readNumber(String entity, DynamicObject data, String orgId) {
        return String.format("%s-%04d", entity, Store.get().numbers().getOrDefault(entity, 0) + 1);
    }

    @Override
    public String getNumber(String entity, DynamicObject data, String orgId) {
        String number = readNumber(entity, data, orgId);
        Store.get().numbers().merge(entity, 1, Integer::sum);
        return number;
    }
}
