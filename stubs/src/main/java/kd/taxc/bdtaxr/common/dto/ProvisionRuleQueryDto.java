// Stand-in for the tax base module's provision-rule query, written from this project's calls.
package kd.taxc.bdtaxr.common.dto;

public class ProvisionRuleQueryDto {

    private Long orgId;
    private Long taxationsysId;
    private Long taxtype;
    private String templateType;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getTaxationsysId() {
        return taxationsysId;
    }

    public void setTaxationsysId(Long taxationsysId) {
        this.taxationsysId = taxationsysId;
    }

    public Long getTaxtype() {
        return taxtype;
    }

    public void setTaxtype(Long taxtype) {
        this.taxtype = taxtype;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }
}
