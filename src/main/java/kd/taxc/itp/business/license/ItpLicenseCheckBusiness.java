/*
 * Gates per-organization license checks for "itp" behind the switch that checkLicense reads from
 * ItpLicenseConstant.isCheckoutItpLicense. When the switch is off or the input is empty, both
 * checks do nothing. orgLicenseCheck throws a KDBizException carrying the service message from
 * TaxcLicenseCheckDataServiceHelper.check, and orgLicenseBatchCheck passes on the service's
 * org-to-flag map.
 */
package kd.taxc.itp.business.license;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.itp.common.constant.ItpLicenseConstant;

import org.apache.commons.lang3.ObjectUtils;

public class ItpLicenseCheckBusiness {

    public static void orgLicenseCheck(Long orgId) {
        //判断是否收费版本
        if (ObjectUtils.isEmpty(orgId) || !checkLicense()) {
            return;
        }
        if (ObjectUtils.isEmpty(orgId)) {
            return;
        }
        TaxResult<Boolean> license = TaxcLicenseCheckDataServiceHelper.check(orgId, "itp");
        // Throws only when the result, its data and its code are all present, the code equals
        // TAXC_SUCCESS_CODE ignoring case, and the data is TRUE. A null result or any other code
        // returns silently.
        if (!ObjectUtils.isEmpty(license) && !ObjectUtils.isEmpty(license.getData()) && !ObjectUtils.isEmpty(license.getCode()) && license.getCode().equalsIgnoreCase(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode()) && license.getData().equals(Boolean.TRUE)) {
            throw new KDBizException(license.getMessage());
        }
    }


    public static Map<Long, Boolean> orgLicenseBatchCheck(List<Long> orgIdList) {
        //判断是否收费版本
        if (ObjectUtils.isEmpty(orgIdList) || !checkLicense()) {
            return new HashMap<>(16);
        }
        if (ObjectUtils.isEmpty(orgIdList)) {
            return new HashMap<>(16);
        }
        TaxResult<Map<Long, Boolean>> mapTaxResult = TaxcLicenseCheckDataServiceHelper.checkBatch(orgIdList, "itp");
        // A null result, an unsuccessful result or empty data all fall back to an empty map.
        if (ObjectUtils.isNotEmpty(mapTaxResult) && mapTaxResult.isSuccess() && ObjectUtils.isNotEmpty(mapTaxResult.getData())) {
            return mapTaxResult.getData();
        }
        return new HashMap<>(16);
    }

    public static Boolean checkLicense() {
        return ItpLicenseConstant.isCheckoutItpLicense();
    }


}
