// Stand-in for the tax base module's form plug-in of a declaration edit form, written from this
// project's calls: a save asks the adapter's beforeSave, writes the declaration (the header to the
// main row, the shown cells to the detail rows) and calls doAfterSuccessSave; "recalc" asks first
// and, on Yes, builds the report anew with the custom event "recalc".
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.formplugin.taxdeclare.helper.UnifiedDeclareReportEditAdapter;
import standin.DeclarePages;

public class UnifiedDeclareReportEditPlugin extends AbstractFormPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        if ("save".equals(e.getOperateKey())) {
            UnifiedDeclareReportEditAdapter adapter = DeclarePages.adapter(getView());
            if (adapter.beforeSave()) {
                DeclarePages.save(getView());
                adapter.doAfterSuccessSave();
            }
        } else if ("recalc".equals(e.getOperateKey())) {
            getView().showConfirm("重置报表将重新取数并覆盖当前数据，是否继续？", MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("recalc", this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if ("recalc".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            DynamicObject header = getModel().getDataEntity();
            DeclarePages.show(getView(), header.getLong("org.id"), header.getDate("skssqq"), header.getDate("skssqz"), true, "recalc");
        }
    }
}
