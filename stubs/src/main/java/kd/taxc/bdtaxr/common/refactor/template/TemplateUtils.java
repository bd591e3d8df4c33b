// Stand-in for the tax base module's template helper, written from this project's calls: the
// template of a template type for a period is the tpo_template row of that templatetype whose
// effectdate..invaliddate (open when empty) covers the period end.
package kd.taxc.bdtaxr.common.refactor.template;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TemplateUtils {

    public static DynamicObject getTemplateObject(String templateType, Date skssqq, Date skssqz) {
        QFilter filter = new QFilter("templatetype", "=", templateType).and("effectdate", "<=", skssqz)
                .and(new QFilter("invaliddate", "is null", null).or("invaliddate", ">=", skssqz));
        return BusinessDataServiceHelper.loadSingle("tpo_template", "id", new QFilter[]{filter});
    }
}
