// Stand-in for the tax base module's org-view service, written from this project's calls: the
// orgs that keep accounts are bos_org rows with "accounting" set.
package kd.taxc.bdtaxr.common.helper.bos.view;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;

public class ViewDataServiceHelper {

    /** Those of the given orgs that keep accounts, in the given order. */
    public static TaxResult<List<Long>> filterOrgAccountDuty(List<Long> orgIds) {
        List<Long> accounting = QueryServiceHelper.query("bos_org", "id", new QFilter[]{
            new QFilter("id", "in", orgIds), new QFilter("accounting", "=", "1")}).stream()
                .map(o -> o.getLong("id")).collect(Collectors.toList());
        return new TaxResult<>(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), null,
                orgIds.stream().filter(accounting::contains).collect(Collectors.toList()));
    }
}
