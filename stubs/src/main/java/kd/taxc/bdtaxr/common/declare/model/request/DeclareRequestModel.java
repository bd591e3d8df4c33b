// Stand-in for the tax base module's declaration-report request, written from this project's
// calls: what a report is built for, and the maps the report's plug-ins read and fill.
package kd.taxc.bdtaxr.common.declare.model.request;

import java.util.HashMap;
import java.util.Map;

public class DeclareRequestModel {

    private Long orgId;
    private Long taxationsys;
    private String skssqq;
    private String skssqz;
    private String templateType;
    private Long templateId;
    private Object baseTemplate;
    private String modelId;
    private boolean refresh;
    private String customEvent;
    private Map<String, String> preData = new HashMap<>();
    private Map<String, String> businessMap = new HashMap<>();
    private Map<String, Object> extendParams = new HashMap<>();

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getTaxationsys() {
        return taxationsys;
    }

    public void setTaxationsys(Long taxationsys) {
        this.taxationsys = taxationsys;
    }

    public String getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(String skssqq) {
        this.skssqq = skssqq;
    }

    public String getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(String skssqz) {
        this.skssqz = skssqz;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public void setBaseTemplate(Object baseTemplate) {
        this.baseTemplate = baseTemplate;
    }

    public String getModelId() {
        return modelId;
    }

    public boolean getRefresh() {
        return refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    public String getCustomEvent() {
        return customEvent;
    }

    public void setCustomEvent(String customEvent) {
        this.customEvent = customEvent;
    }

    public Map<String, String> getPreData() {
        return preData;
    }

    public Map<String, String> getBusinessMap() {
        return businessMap;
    }

    public Map<String, Object> getExtendParams() {
        return extendParams;
    }
}
