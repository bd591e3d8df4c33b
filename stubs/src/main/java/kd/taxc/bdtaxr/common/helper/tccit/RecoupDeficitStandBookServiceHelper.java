// Stand-in for the corporate income tax module's loss-recovery ledger service, written from this
// project's calls: the ledger rows (store rows of tccit_deficit_standbook: org, happenyear, ksdqnd,
// lossmoney, entry "entryentity" of remedies mbnd, mbzcksje) of the org's losses from the twenty
// years up to the date.
package kd.taxc.bdtaxr.common.helper.tccit;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class RecoupDeficitStandBookServiceHelper {

    public static TaxResult<List<DynamicObject>> getLast20YearsStandBook(Long orgId, Date date) {
        QFilter filter = new QFilter("org", "=", orgId).and("happenyear", ">=", DateUtils.addYear(DateUtils.getFirstDateOfYear(date), -20))
                .and("happenyear", "<=", date);
        DynamicObject[] rows = BusinessDataServiceHelper.load("tccit_deficit_standbook", "id", new QFilter[]{filter}, "happenyear");
        return new TaxResult<>(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), null, Arrays.asList(rows));
    }
}
