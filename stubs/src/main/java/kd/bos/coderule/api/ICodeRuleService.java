// Stand-in for the host platform's code-rule service, written from this project's calls: the next
// number of an entity's numbering rule, peeked or taken.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {

    String readNumber(String entity, DynamicObject data, String orgId);

    String getNumber(String entity, DynamicObject data, String orgId);
}
