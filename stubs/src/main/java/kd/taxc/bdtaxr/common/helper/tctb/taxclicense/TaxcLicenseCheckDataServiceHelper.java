// Stand-in for the tax base module's licence server, written from this project's calls. It ALWAYS
// refuses: every check answers success with data TRUE (no licence) and its message; no key,
// setting or date changes that.
package kd.taxc.bdtaxr.common.helper.tctb.taxclicense;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;

public class TaxcLicenseCheckDataServiceHelper {

    public static TaxResult<Boolean> check(Long orgId, String appId) {
        return new TaxResult<>(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), refusal(appId), Boolean.TRUE);
    }

    public static TaxResult<Map<Long, Boolean>> checkBatch(List<Long> orgIds, String appId) {
        Map<Long, Boolean> refused = new HashMap<>();
        orgIds.forEach(id -> refused.put(id, Boolean.TRUE));
        return new TaxResult<>(TaxcErrorCode.TAXC_SUCCESS_CODE.getCode(), refusal(appId), refused);
    }

    private static String refusal(String appId) {
        return "应用" + appId + "未获得许可（许可服务替身始终拒绝）。";
    }
}
