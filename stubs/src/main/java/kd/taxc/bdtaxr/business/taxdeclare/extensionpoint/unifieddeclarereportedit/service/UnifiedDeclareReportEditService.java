// Stand-in for the tax base module's declaration-report editing service, written from this
// project's calls: the template type a declaration edit form edits, which the registry gives per
// form and account-set type (the form's "zt_type").
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.service;

import kd.bos.form.IFormView;
import standin.Registry;

public class UnifiedDeclareReportEditService {

    private final IFormView view;

    public UnifiedDeclareReportEditService(IFormView view) {
        this.view = view;
    }

    public String getTemplateType() {
        return Registry.get().templateType(view.getEntityId(), view.getModel().getDataEntity().getString("zt_type"));
    }
}
