// Stand-in for the tax base module's provision share-plan service, written from this project's
// calls. Share plans are store rows of "standin_provisionshareplan" with entries orgentity (org)
// and ruleentity (rule: a stored row with booktype, taxsystem, taxarea, taxtype, cycle).
package kd.taxc.bdtaxr.common.helper.tctb.provision;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;

public class ProvisionSharePlanDataServiceHelper {

    private static final String PLAN = "standin_provisionshareplan";

    /** The plans of these orgs with a rule of this tax type and tax system. */
    public static TaxResult<DynamicObjectCollection> queryProvisionSharePlanByOrgIdsAndCategoryId(List<Long> orgIds, Long categoryId, long taxsystemId, Date startDate, Date endDate) {
        return plans(new QFilter[]{new QFilter("orgentity.org", "in", orgIds),
            new QFilter("ruleentity.rule.taxtype", "=", categoryId), new QFilter("ruleentity.rule.taxsystem", "=", taxsystemId)});
    }

    public static TaxResult<DynamicObjectCollection> queryProvisionSharePlanByOrgIds(List<Long> orgIds) {
        return plans(new QFilter[]{new QFilter("orgentity.org", "in", orgIds)});
    }

    private static TaxResult<DynamicObjectCollection> plans(QFilter[] filters) {
        DynamicObjectCollection plans = new DynamicObjectCollection();
        plans.addAll(Arrays.asList(BusinessDataServiceHelper.load(PLAN, "id", filters, "id")));
        return new TaxResult<>(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), null, plans);
    }
}
