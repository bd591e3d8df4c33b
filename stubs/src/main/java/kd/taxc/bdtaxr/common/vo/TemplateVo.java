// Stand-in for the tax base module's template info, written from this project's calls.
package kd.taxc.bdtaxr.common.vo;

import kd.bos.dataentity.entity.DynamicObject;

public class TemplateVo {

    private final Long templateId;
    private final DynamicObject template;

    public TemplateVo(Long templateId, DynamicObject template) {
        this.templateId = templateId;
        this.template = template;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public DynamicObject getTemplate() {
        return template;
    }
}
