// Stand-in for the tax base module's rule-engine request, written from this project's calls: the
// org, period, template, the filters on access configs and sharing plans, and extend params.
package kd.taxc.bdtaxr.common.rule.dto;

import java.util.Date;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class RuleEngineParamDto {

    private final Long taxOrgId;
    private final Long taxTypeId;
    private final Date skssqq;
    private final Date skssqz;
    private final Long templateId;
    private final QFilter accessWhereFilter;
    private final QFilter sharingPlanWhereFilter;
    private final Map<String, Object> extendParams;
    private final String draftPurpose;

    public RuleEngineParamDto(Long taxOrgId, Long taxTypeId, Date skssqq, Date skssqz, Long templateId, QFilter accessWhereFilter,
                              QFilter sharingPlanWhereFilter, Map<String, Object> extendParams, String draftPurpose) {
        this.taxOrgId = taxOrgId;
        this.taxTypeId = taxTypeId;
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.templateId = templateId;
        this.accessWhereFilter = accessWhereFilter;
        this.sharingPlanWhereFilter = sharingPlanWhereFilter;
        this.extendParams = extendParams;
        this.draftPurpose = draftPurpose;
    }

    public RuleEngineParamDto(Long taxOrgId, Date skssqq, Date skssqz, Long templateId, QFilter accessWhereFilter,
                              QFilter sharingPlanWhereFilter, Map<String, Object> extendParams, String draftPurpose) {
        this(taxOrgId, null, skssqq, skssqz, templateId, accessWhereFilter, sharingPlanWhereFilter, extendParams, draftPurpose);
    }

    public Long getTaxOrgId() {
        return taxOrgId;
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

    public QFilter getAccessWhereFilter() {
        return accessWhereFilter;
    }

    public QFilter getSharingPlanWhereFilter() {
        return sharingPlanWhereFilter;
    }

    public Map<String, Object> getExtendParams() {
        return extendParams;
    }

    public String getDraftPurpose() {
        return draftPurpose;
    }
}
