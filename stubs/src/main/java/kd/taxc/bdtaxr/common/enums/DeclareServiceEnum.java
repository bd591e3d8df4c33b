// Stand-in for the tax base module's declaration services, written from this project's calls: the
// base template of a template type for a period is the tpo_template row of that templatetype whose
// effectdate..invaliddate (open when empty) covers the period end.
package kd.taxc.bdtaxr.common.enums;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.vo.TemplateVo;

public enum DeclareServiceEnum {
    GET_BASE_TEMPLATE;

    /** GET_BASE_TEMPLATE: (modelId, templateType, orgId, skssqq, skssqz) to a TemplateVo, or null. */
    public static Object getMethod(DeclareServiceEnum service, Object... args) {
        Date end = (Date) args[4];
        QFilter filter = new QFilter("templatetype", "=", args[1]).and("effectdate", "<=", end)
                .and(new QFilter("invaliddate", "is null", null).or("invaliddate", ">=", end));
        DynamicObject template = BusinessDataServiceHelper.loadSingle("tpo_template", "id", new QFilter[]{filter});
        return template == null ? null : new TemplateVo(template.getLong("id"), template);
    }
}
