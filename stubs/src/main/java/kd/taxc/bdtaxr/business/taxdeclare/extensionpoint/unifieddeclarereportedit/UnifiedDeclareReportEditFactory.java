// Stand-in for the tax base module's declaration-report editing extension point, written from this
// project's calls.
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit;

import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.service.UnifiedDeclareReportEditService;

public class UnifiedDeclareReportEditFactory {

    public static UnifiedDeclareReportEditService getInstance(IFormView view) {
        return new UnifiedDeclareReportEditService(view);
    }
}
