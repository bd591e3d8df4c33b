// Stand-in for the tax base module's fetch result, written from this project's calls: the fetched
// cells of one org, period and template.
package kd.taxc.bdtaxr.common.dto.rulefetch;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import standin.Values;

public class RuleFetchMainDto {

    private Long orgId;
    private Date skssqq;
    private Date skssqz;
    private Long templateId;
    private String draftPurpose;
    private String customEvent;
    private List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList = new ArrayList<>();

    public RuleFetchMainDto() {
    }

    public RuleFetchMainDto(Long orgId, Date skssqq, Date skssqz, Long templateId, String draftPurpose) {
        this.orgId = orgId;
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.templateId = templateId;
        this.draftPurpose = draftPurpose;
    }

    /** A request map: "org", "templateId", "skssqq" and "skssqz" ("yyyy-MM-dd" or dates). */
    public RuleFetchMainDto(Map<String, Object> request) {
        this(Values.toLong(request.get("org")), Values.toDate(request.get("skssqq")), Values.toDate(request.get("skssqz")),
                Values.toLong(request.get("templateId")), null);
    }

    public Long getOrgId() {
        return orgId;
    }

    public Date getSkssqq() {
        return skssqq;
    }

    public Date getSkssqz() {
        return skssqz;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public String getDraftPurpose() {
        return draftPurpose;
    }

    public String getCustomEvent() {
        return customEvent;
    }

    public void setCustomEvent(String customEvent) {
        this.customEvent = customEvent;
    }

    public List<RuleFetchCellSummaryDto> getRuleFetchCellSummaryList() {
        return ruleFetchCellSummaryList;
    }

    public void setRuleFetchCellSummaryList(List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList) {
        this.ruleFetchCellSummaryList = ruleFetchCellSummaryList;
    }
}
