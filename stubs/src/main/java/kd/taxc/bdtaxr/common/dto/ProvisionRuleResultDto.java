// Stand-in for the tax base module's provision-rule query result, written from this project's
// calls: the rules that apply to one org and template type.
package kd.taxc.bdtaxr.common.dto;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ProvisionRuleResultDto {

    private final Long orgId;
    private final String templateType;
    private final List<DynamicObject> rules;
    private final List<Long> ruleIds;

    public ProvisionRuleResultDto(Long orgId, String templateType, List<DynamicObject> rules, List<Long> ruleIds) {
        this.orgId = orgId;
        this.templateType = templateType;
        this.rules = rules;
        this.ruleIds = ruleIds;
    }

    public Long getOrgId() {
        return orgId;
    }

    public String getTemplateType() {
        return templateType;
    }

    public List<DynamicObject> getRules() {
        return rules;
    }

    public List<Long> getRuleIds() {
        return ruleIds;
    }
}
