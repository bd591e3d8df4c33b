// Stand-in for the tax base module's declaration services, written from this project's calls: the
// base template of a template type for a period (TemplateUtils).
package kd.taxc.bdtaxr.common.enums;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.vo.TemplateVo;

public enum DeclareServiceEnum {
    GET_BASE_TEMPLATE;

    /** GET_BASE_TEMPLATE: (modelId, templateType, orgId, skssqq, skssqz) to a TemplateVo, or null. */
    public static Object getMethod(DeclareServiceEnum service, Object... args) {
        DynamicObject template = TemplateUtils.getTemplateObject((String) args[1], (Date) args[3], (Date) args[4]);
        return template == null ? null : new TemplateVo(template.getLong("id"), template);
    }
}
