// Stand-in for the tax base module's form plug-in of a declaration edit form, written from this
// project's calls: a save asks the adapter's beforeSave, writes the declaration (the header to the
// main row, the shown cells to the detail rows) and calls doAfterSuccessSave; a status operation
// (submit, audit, unaudit) changes the stored declaration's status; "recalc" asks first
// and, on Yes, builds the report anew with the custom event "recalc". A form opened on a stored
// declaration (from a list row or a link) takes its header from the custom params when it is
// created, before the other plug-ins' afterCreateNewData, and shows the declaration's report.
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.formplugin.taxdeclare.helper.UnifiedDeclareReportEditAdapter;
import kd.taxc.bdtaxr.formplugin.taxdeclare.helper.UnifiedDeclareReportEditHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import standin.DataModel;
import standin.DeclarePages;
import standin.Operations;
import standin.Values;

public class UnifiedDeclareReportEditPlugin extends AbstractFormPlugin {

    private static final List<String> STATUS_OPERATIONS = Arrays.asList("submit", "audit", "unaudit");
    /** Header fields a form opened on a stored declaration takes from its custom params. */
    private static final List<String> HEADER_PARAMS = Arrays.asList("org", "taxationsys", "zt_type", "comparisontype", "skssqq", "skssqz", "comment");

    @Override
    public void initialize() {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        if (params.get("org") == null) {
            return;
        }
        DynamicObject header = getModel().getDataEntity();
        for (String key : HEADER_PARAMS) {
            if (params.containsKey(key)) {
                Object value = params.get(key);
                header.set(key, key.startsWith("skssq") ? Values.toDate(value) : ((DataModel) getModel()).valueFor(key, value, null));
                getView().updateView(key);
            }
        }
        new UnifiedDeclareReportEditHelper(getView()).loadData(header.getLong("org.id"), header.getDate("skssqq"), header.getDate("skssqz"), true, false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        if ("save".equals(e.getOperateKey())) {
            UnifiedDeclareReportEditAdapter adapter = DeclarePages.adapter(getView());
            if (adapter.beforeSave()) {
                DeclarePages.save(getView());
                adapter.doAfterSuccessSave();
            }
        } else if (STATUS_OPERATIONS.contains(e.getOperateKey())) {
            DynamicObject header = getModel().getDataEntity();
            DynamicObject main = DeclarePages.declareMain(getView(), header.getLong("org.id"), header.getDate("skssqq"), header.getDate("skssqz"));
            if (main != null) {
                Operations.execute(e.getOperateKey(), MultiTableEnum.TSD001.getDeclareMainTable(), new DynamicObject[]{main}, OperateOption.create());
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
