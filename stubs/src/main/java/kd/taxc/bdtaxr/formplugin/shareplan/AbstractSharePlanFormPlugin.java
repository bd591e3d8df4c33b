// Stand-in for the tax base module's share-plan card form plug-in, written from this project's
// calls (the template flow its subclass's overrides show): on open the stored plans become rows of
// "planentity" (innerLoadData per plan) and one is shown, its card columns copied to the header
// with page-cache "newRow"/"oldRow" marking the row change; header edits go back to the shown
// plan's card; the "org" and "rule" lookups call setOrgFilter/setRuleFilter; the "delete"
// operation calls planDel, then forgets "oldRow" (the deleted plan's row), reloads the plans and
// shows the row in page-cache "afterSelectRow".
package kd.taxc.bdtaxr.formplugin.shareplan;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractSharePlanFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    protected static final String PLANENTITY = "planentity";

    /** Header field to the plan row's card column. */
    protected Map<String, String> planFieldMap = new LinkedHashMap<>();

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
        BasedataEdit rule = this.getControl("rule");
        rule.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        initData();
        loadPlans();
    }

    protected void initData() {
        planFieldMap.put("number", "carnumber");
    }

    private void loadPlans() {
        getModel().deleteEntryData(PLANENTITY);
        for (DynamicObject plan : loadPlanDatas()) {
            innerLoadData(plan);
        }
        String after = getPageCache().get("afterSelectRow");
        showPlan(after == null ? 0 : Integer.parseInt(after));
    }

    /** Makes the plan row current and copies its card columns to the header. */
    private void showPlan(int row) {
        if (row >= getModel().getEntryRowCount(PLANENTITY)) {
            return;
        }
        getModel().setEntryCurrentRowIndex(PLANENTITY, row);
        getPageCache().put("newRow", String.valueOf(row));
        getPageCache().put("init", "true");
        planFieldMap.forEach((header, card) -> getModel().setValue(header, getModel().getValue(card, row)));
        getPageCache().put("init", "false");
        getPageCache().put("oldRow", String.valueOf(row));
    }

    protected int getSelectRows() {
        return getModel().getEntryCurrentRowIndex(PLANENTITY);
    }

    protected void setCardViewField(DynamicObject plan, int row) {
        planFieldMap.forEach((header, card) -> getModel().setValue(card, plan.get(header), row));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String card = planFieldMap.get(e.getProperty().getName());
        if (card != null && !"true".equals(getPageCache().get("init"))) {
            getModel().setValue(card, e.getChangeSet()[0].getNewValue(), getSelectRows());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if ("org".equals(name)) {
            setOrgFilter(evt);
        } else if ("rule".equals(name)) {
            setRuleFilter(evt);
        }
    }

    protected void setOrgFilter(BeforeF7SelectEvent evt) {
    }

    protected void setRuleFilter(BeforeF7SelectEvent evt) {
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if ("delete".equals(((FormOperate) args.getSource()).getOperateKey())) {
            planDel(args);
            getPageCache().remove("oldRow");
            loadPlans();
        }
    }

    protected abstract void innerLoadData(DynamicObject plan);

    protected abstract void planDel(BeforeDoOperationEventArgs args);

    protected abstract DynamicObject[] loadPlanDatas();

    protected abstract DynamicObject loadPlanData(Long id);

    protected abstract String getSharePlanEntityName();
}
