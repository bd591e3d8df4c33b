// Stand-in for the tax base module's dynamic-row request, written from this project's calls: org,
// period and the extend params the report engine hands a dynamic-row plug-in.
package kd.taxc.bdtaxr.common.vo;

import java.util.Date;
import java.util.Map;

public class BussinessParamsVo {

    private final String orgId;
    private final Date startDate;
    private final Date endDate;
    private final Map<String, Object> extendParams;

    public BussinessParamsVo(String orgId, Date startDate, Date endDate, Map<String, Object> extendParams) {
        this.orgId = orgId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.extendParams = extendParams;
    }

    public String getOrgId() {
        return orgId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Map<String, Object> getExtendParams() {
        return extendParams;
    }
}
