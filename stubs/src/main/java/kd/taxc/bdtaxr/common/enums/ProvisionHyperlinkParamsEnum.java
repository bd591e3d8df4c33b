// Stand-in for the tax base module's provision hyperlinks, written from this project's calls: the
// show parameter that opens a provision document's edit form, filled from the document's header.
package kd.taxc.bdtaxr.common.enums;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public enum ProvisionHyperlinkParamsEnum {
    JTYSBBD_JT("itp_accrualdec_than_edit");

    private final String formId;

    ProvisionHyperlinkParamsEnum(String formId) {
        this.formId = formId;
    }

    public FormShowParameter createFormShowParameter(DynamicObject document) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam("org", document.getLong("org.id"));
        parameter.setCustomParam("skssqq", DateUtils.format(document.getDate("skssqq")));
        parameter.setCustomParam("skssqz", DateUtils.format(document.getDate("skssqz")));
        parameter.setCustomParam("templatetype", document.getString("templatetype"));
        parameter.setCustomParam("taxationsys", document.getLong("taxsystem.id"));
        parameter.setCustomParam("zt_type", document.getString("accountsettype"));
        parameter.setCustomParam("comparisontype", document.getString("comparisontype"));
        parameter.setCustomParam("papers_status", document.getString("billstatus"));
        return parameter;
    }
}
