// Stand-in for the tax base module's declaration-report editing helper, written from this project's
// calls: it opens the report page of a declaration edit form (after the adapter's
// beforeOpenDeclarePage), finds the form's stored declaration, and gives the report page's cache.
// The page itself is standin.DeclarePages; all state lives in the view and its page caches.
package kd.taxc.bdtaxr.formplugin.taxdeclare.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import standin.DeclarePages;

public class UnifiedDeclareReportEditHelper {

    private final IFormView view;

    public UnifiedDeclareReportEditHelper(IFormView view) {
        this.view = view;
    }

    /** Shows the report of the period, stored (refresh off and a stored declaration) or built anew, once the adapter agrees. */
    public void loadData(Long orgId, Date skssqq, Date skssqz, boolean show, boolean refresh) {
        if (DeclarePages.adapter(view).beforeOpenDeclarePage()) {
            DeclarePages.show(view, orgId, skssqq, skssqz, refresh, null);
        }
    }

    /** A new filter on the declaration main table's key fields the form's header holds (tax system, account-set type, ...). */
    public QFilter getDeclareMainQueryParams() {
        return DeclarePages.mainQueryParams(view);
    }

    /** The stored declaration of the form's template type, org and period ("yyyy-MM-dd"), or null. */
    public DynamicObject getDeclareMain(String orgId, String skssqq, String skssqz) {
        return DeclarePages.declareMain(view, Long.valueOf(orgId), DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
    }

    /** The report page's cache, or null while no report is shown. */
    public IPageCache getChildPageCache() {
        IFormView page = view.getView(view.getPageCache().get("declarepageid"));
        return page == null ? null : page.getPageCache();
    }

    /** Shows the report again for an operation ("edit"), with the custom event passed to the report's plug-ins. */
    public void operationSbb(String operation, Boolean refresh, String customEvent) {
        DynamicObject header = view.getModel().getDataEntity();
        DeclarePages.show(view, header.getLong("org.id"), header.getDate("skssqq"), header.getDate("skssqz"), refresh, customEvent);
    }
}
