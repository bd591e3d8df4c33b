// Stand-in for the tax base module's provision-rule fetch request, written from this project's
// calls.
package kd.taxc.bdtaxr.common.dto;

import java.util.Date;
import java.util.Map;

public class ProvisionRuleFetchDto {

    private Long id;
    private Long orgId;
    private Date startDate;
    private Date endDate;
    private Long ruleId;
    private Map<String, Object> extendParams;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public Map<String, Object> getExtendParams() {
        return extendParams;
    }

    public void setExtendParams(Map<String, Object> extendParams) {
        this.extendParams = extendParams;
    }
}
