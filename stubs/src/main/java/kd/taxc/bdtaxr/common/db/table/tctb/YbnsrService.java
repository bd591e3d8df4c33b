// Stand-in for the tax base module's declaration lookup, written from this project's calls.
package kd.taxc.bdtaxr.common.db.table.tctb;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class YbnsrService {

    /** The declaration of the org and template type for exactly this period ("yyyy-MM-dd"), or null. */
    public static DynamicObject queryMultiDeclareMain(String mainTable, Long orgId, String templateType, String startDate, String endDate, QFilter extendFilter) {
        QFilter filter = new QFilter("org", "=", orgId).and("templatetype", "=", templateType)
                .and("skssqq", "=", DateUtils.stringToDate(startDate)).and("skssqz", "=", DateUtils.stringToDate(endDate));
        return BusinessDataServiceHelper.loadSingle(mainTable, "id", new QFilter[]{filter, extendFilter});
    }
}
