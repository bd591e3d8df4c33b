// Stand-in for the host platform's code-rule service, written from this project's calls;
// implemented by standin.CodeRules.
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {

    /** The entity's next number, not used up. */
    String readNumber(String entity, DynamicObject data, String orgId);

    /** The entity's next number, used up. */
    String getNumber(String entity, DynamicObject data, String orgId);
}
