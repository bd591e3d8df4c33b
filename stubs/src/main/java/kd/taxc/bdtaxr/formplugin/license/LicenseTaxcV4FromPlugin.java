// Stand-in for the tax base module's licence form plug-in, written from this project's calls:
// before a form opens it asks the licence server (stand-in: always refuses) for the current org
// and the form's app (its number's prefix) and cancels the opening with the server's message.
package kd.taxc.bdtaxr.formplugin.license;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;

public class LicenseTaxcV4FromPlugin extends AbstractFormPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter parameter = e.getFormShowParameter();
        String formId = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        String appId = formId.contains("_") ? formId.substring(0, formId.indexOf('_')) : formId;
        TaxResult<Boolean> result = TaxcLicenseCheckDataServiceHelper.check(RequestContext.get().getOrgId(), appId);
        if (result.isSuccess() && Boolean.TRUE.equals(result.getData())) {
            e.setCancel(true);
            e.setCancelMessage(result.getMessage());
        }
    }
}
