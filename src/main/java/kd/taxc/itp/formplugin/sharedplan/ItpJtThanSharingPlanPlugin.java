/*
 * Form plugin for the accrual-versus-declaration share plans, stored as itp_jtthan_shardingplan.
 * Each plan row in planentity holds child ruleentity and orgentity collections plus a taxation
 * system. A change of taxation system on a plan that already has rules opens a confirm box.
 * Confirming clears rules and organisations; cancelling restores the old value, with page-cache
 * keys carrying the old id and a revert flag between propertyChanged and confirmCallBack. The F7
 * pickers for taxation system, organisation and rule are narrowed by the selected taxation system
 * and by entries already used.
 */
package kd.taxc.itp.formplugin.sharedplan;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.db.DynamicObjectCollectionUtil;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.shareplan.AbstractSharePlanFormPlugin;
import kd.taxc.itp.business.sharedplan.ItpJtThanSharingPlanBussiness;
import kd.taxc.itp.business.taxationsys.ItpTaxationsysCommonBusiness;
import kd.taxc.itp.business.taxorg.ItpTaxOrgCommonBusiness;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Title: ItpJtThanSharingPlanPlugin
 * @Description: 计提与申报比对取数共享方案
 */
public class ItpJtThanSharingPlanPlugin extends AbstractSharePlanFormPlugin {


    /**
     * Page-cache key compared with OLDROW in propertyChanged; the prompt is shown only when both
     * cached values match.
     */
    private static final String NEWROW = "newRow";

    private static final String OLDROW = "oldRow";

    /**
     * 缓存标记：税收制度是否由确认框取消后回退修改
     */
    private static final String TAXATIONSYS_CHANGE = "taxationsys_change";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Adds this plugin as the F7 listener on taxationsys, which beforeF7Select narrows to
        // valid taxation systems.
        BasedataEdit taxationsysEdit = this.getControl("taxationsys");
        taxationsysEdit.addBeforeF7SelectListener(this);
    }

    /**
     * 页面打开前设置标题
     *
     * @param e
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        e.getFormShowParameter().setCaption(ResManager.loadKDString("计提与申报比对取数共享方案", "ItpJtThanSharingPlanPlugin_2", "taxc-itp", new Object[0]));
    }

    @Override
    protected void initData() {
        super.initData();
        // Added after the base initialisation. It pairs the header field taxationsys with the
        // plan-row column cardtaxationsys, which setOrgFilter compares against.
        planFieldMap.put("taxationsys", "cardtaxationsys");
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("taxationsys".equalsIgnoreCase(key)) {
            HashSet<Object> ids = new HashSet<>();
            DynamicObjectCollection collection = this.getModel().getEntryEntity("planentity");

            // The plan row at the index returned by getSelectRows; its rule ids decide whether the
            // change needs confirmation.
            DynamicObject newRowObject = collection.get(this.getSelectRows());
            DynamicObjectCollection ruleCol = newRowObject.getDynamicObjectCollection("ruleentity");
            // Rows whose rule is not set are skipped, so an empty rule grid never triggers the
            // confirm box.
            ruleCol.stream().filter(ruleRow -> ruleRow.getString("rule.id") != null).forEach(ruleRow -> {
                ids.add(ruleRow.getString("rule.id"));
            });

            if (StringUtil.equalsIgnoreCase(getPageCache().get(NEWROW), getPageCache().get(OLDROW)) && CollectionUtils.isNotEmpty(ids)) {
                // The old value is kept so the cancel branch of confirmCallBack can restore it. A
                // null old value is cached as null.
                DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
                String oldTaxSysId = (oldValue == null ? null : oldValue.getString("id"));
                // A "true" flag means this change is the revert done by confirmCallBack, so no new
                // prompt is shown.
                if (!"true".equals(getPageCache().get(TAXATIONSYS_CHANGE))) {//自定义缓存更改来判断是否是通过展示提示框来更改税收制度
                    getPageCache().put("old-taxationsys", oldTaxSysId);
                    String mainDesc = ResManager.loadKDString("修改税收制度，将会清空共享规则与共享组织，确定要修改吗？", "ItpJtThanSharingPlanPlugin_3", "taxc-itp", new Object[0]);
                    String leftDesc = ResManager.loadKDString("取消", "ItpJtThanSharingPlanPlugin_4", "taxc-itp", new Object[0]);
                    String rightDesc = ResManager.loadKDString("确认清空", "ItpJtThanSharingPlanPlugin_5", "taxc-itp", new Object[0]);
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("taxationsys", this);
                    Map<Integer, String> btnNameMaps = new HashMap<>();
                    // The No result carries the cancel label and Yes the confirm-clear label;
                    // confirmCallBack dispatches on these results through callback id
                    // "taxationsys".
                    btnNameMaps.put(MessageBoxResult.No.getValue(), leftDesc);
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(), rightDesc);
                    MessageBoxOptions options = MessageBoxOptions.YesNo;
                    this.getView().showConfirm(mainDesc, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
                } else {
                    // This consumes the revert. The saved old value is dropped and the flag reset,
                    // so the next user edit prompts again. The literal key is the same as
                    // TAXATIONSYS_CHANGE.
                    getPageCache().remove("old-taxationsys");
                    getPageCache().put("taxationsys_change", "false");
                }
            }
        }
    }

    /**
     * beforeF7Select 过滤数据
     *
     * @param beforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if (StringUtil.equalsIgnoreCase(name, "taxationsys")) {
            // Only ids returned by queryValidTaxationsys can be picked for taxationsys.
            List<Long> ids = ItpTaxationsysCommonBusiness.queryValidTaxationsys();
            QFilter idQFilter = new QFilter("id", QCP.in, ids);
            beforeF7SelectEvent.getCustomQFilters().add(idQFilter);
        }
        // The custom filter is added first, and the base handler is still called for every field.
        super.beforeF7Select(beforeF7SelectEvent);
    }

    /**
     * 组织过滤
     *
     * @param beforeF7SelectEvent
     */
    protected void setOrgFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Picking organisations needs a taxation system; without one the F7 is cancelled and an
        // error is shown.
        DynamicObject taxationsys = this.getModel().getDataEntity().getDynamicObject("taxationsys");
        if (taxationsys == null) {
            beforeF7SelectEvent.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择税收制度。", "ItpJtThanSharingPlanPlugin_6", "taxc-itp", new Object[0]));
            return;
        }
        //获取有权限的税务组织
        List<Long> taxOrg = ItpTaxOrgCommonBusiness.queryTaxcOrgIdWithPerm(this.getView());
        HashSet<Object> ids = new HashSet<>();
        DynamicObjectCollection allPlan = this.getModel().getEntryEntity("planentity");
        // This gathers the organisations of every plan with the same taxation system, the current
        // plan included. Those organisations are excluded, so within one taxation system an
        // organisation can be picked for only one plan.
        List<DynamicObject> filterAllPlan = allPlan.stream().filter(m -> {
            return m.getLong("cardtaxationsys.id") == taxationsys.getLong("id");
        }).collect(Collectors.toList());
        filterAllPlan.forEach(plan -> {
            ids.addAll(DynamicObjectCollectionUtil.getPkValueSet(plan.getDynamicObjectCollection("orgentity"), "org.id"));
        });
        // The not-in filter is added only when some organisation is already used, which avoids an
        // empty not-in list.
        if (CollectionUtils.isNotEmpty(ids)) {

            QFilter notInOrgFilter = new QFilter("id", QCP.not_in, ids);
            beforeF7SelectEvent.getCustomQFilters().add(notInOrgFilter);
        }
        QFilter inOrgFilter;
        // Without any permitted tax organisation the filter is built over an empty id list rather
        // than dropped, so the picker still stays limited to permitted ids.
        if (ObjectUtils.isEmpty(taxOrg)) {
            List<Long> oids = new ArrayList<>(1);
            inOrgFilter = new QFilter("id", QCP.in, oids);
        } else {
            inOrgFilter = new QFilter("id", QCP.in, taxOrg);
        }
        beforeF7SelectEvent.getCustomQFilters().add(inOrgFilter);
    }

    /**
     * 规则数据过滤
     *
     * @param beforeF7SelectEvent
     */
    protected void setRuleFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Rules also need a taxation system first, with the same cancel-and-notify handling as
        // setOrgFilter.
        DynamicObject taxationsys = this.getModel().getDataEntity().getDynamicObject("taxationsys");
        if (taxationsys == null) {
            beforeF7SelectEvent.setCancel(true);
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择税收制度。", "ItpJtThanSharingPlanPlugin_6", "taxc-itp", new Object[0]));
            return;
        }
        DynamicObjectCollection rules = this.getModel().getEntryEntity("ruleentity");
        // Ids of rules already in the grid, counting only rows that have a primary key and a rule.
        Set<Object> ids = rules.stream().filter(object -> object.getPkValue() != null && object.getDynamicObject("rule") != null).map(o -> o.getDynamicObject("rule").get("id")).collect(Collectors.toSet());
        Set<Object> pids = rules.stream().filter(object -> object.getPkValue() != null && object.getDynamicObject("rule") != null).map(o -> o.getDynamicObject("rule").get("accessproject.id")).collect(Collectors.toSet());
        // Already chosen rules, and rules of an access project already chosen, are excluded, and
        // the offered rules must belong to the header's taxation system.
        QFilter notInOrgFilter = new QFilter("id", QCP.not_in, ids);
        QFilter taxationsysFilter = new QFilter("accessproject", QCP.not_in, pids);
        taxationsysFilter = taxationsysFilter.and(new QFilter("taxationsys", QCP.equals, taxationsys.get("id")));
        beforeF7SelectEvent.getCustomQFilters().add(notInOrgFilter);
        beforeF7SelectEvent.getCustomQFilters().add(taxationsysFilter);
    }

    /**
     * 加载基础信息
     */
    @Override
    protected void innerLoadData(DynamicObject planRow) {
        // Each stored plan becomes a new planentity row, with id and card fields copied from the
        // stored plan row.
        int rowIndex = this.getModel().createNewEntryRow("planentity");
        this.getModel().setValue("id", planRow.get("id"), rowIndex);
        this.setCardViewField(planRow, rowIndex);
        this.getModel().setValue("creator", planRow.get("creator"), rowIndex);
        this.getModel().setValue("createtime", planRow.get("createtime"), rowIndex);
        // The creator and create time come from the stored row, while the modifier and modify time
        // are set to the current user and the current moment.
        this.getModel().setValue("modifier", RequestContext.get().getCurrUserId(), rowIndex);
        this.getModel().setValue("modifytime", new Date(), rowIndex);
        // This row is made current before child rows are created, so the ruleentity and orgentity
        // rows below are added under this plan row.
        this.getModel().setEntryCurrentRowIndex("planentity", rowIndex);
        DynamicObjectCollection ruleCol = planRow.getDynamicObjectCollection("ruleentity");
        ruleCol.stream().forEach(ruleRow -> {
            int subRowIndex = this.getModel().createNewEntryRow("ruleentity");
            this.getModel().setValue("rule", ruleRow.get("rule"), subRowIndex);
            this.getModel().setValue("accessproject", ruleRow.get("rule.accessproject"), subRowIndex);
            // Keeps the stored child entry id next to the rule and its access project; orgentryid
            // does the same for organisations.
            this.getModel().setValue("ruleentryid", ruleRow.get("id"), subRowIndex);
        });
        DynamicObjectCollection orgCol = planRow.getDynamicObjectCollection("orgentity");
        orgCol.stream().forEach(orgRow -> {
            int subRowIndex = this.getModel().createNewEntryRow("orgentity");
            this.getModel().setValue("org", orgRow.get("org"), subRowIndex);
            this.getModel().setValue("orgentryid", orgRow.get("id"), subRowIndex);
        });
    }

    /**
     * 让用户清空规则、清空共享组织和修改前的值的操作
     *
     * @param messageBoxClosedEvent 对话框回调事件参数
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String fieldKey = messageBoxClosedEvent.getCallBackId();
        if ("taxationsys".equalsIgnoreCase(fieldKey)) {
            // Confirming deletes all rules and organisations of the current plan, then leaves one
            // blank row in each grid.
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                getModel().deleteEntryData("ruleentity");
                getModel().createNewEntryRow("ruleentity");
                getModel().deleteEntryData("orgentity");
                getModel().createNewEntryRow("orgentity");
                getPageCache().put("init", "false");
                getPageCache().put(TAXATIONSYS_CHANGE, "false");
            } else {
                // Cancelling sets the revert flag before setValue. The change event that setValue
                // raises then takes the else branch in propertyChanged instead of prompting again.
                // This needs a non-null cached old id.
                String oldTaxSys = getPageCache().get("old-taxationsys");
                getPageCache().put(TAXATIONSYS_CHANGE, "true");
                getModel().setValue("taxationsys", Long.parseLong(oldTaxSys));
            }
        }
    }

    @Override
    protected void planDel(BeforeDoOperationEventArgs args) {
        // The stored plan is deleted by its id through the entity type itp_jtthan_shardingplan,
        // and the outcome is shown with the row's carnumber.
        DynamicObject row = this.getModel().getEntryEntity("planentity").get(this.getSelectRows());
        long planId = row.getLong("id");
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("itp_jtthan_shardingplan"), new Object[]{planId});
        String msg = String.format(ResManager.loadKDString("编号%s，删除成功。", "ItpJtThanSharingPlanPlugin_0", "taxc-itp", new Object[0]), row.getString("carnumber"));
        OperatorDialogUtils.operateDialog("jtysbbd_bd", "itp_jtthan_shardingplan", ResManager.loadKDString("删除", "ItpJtThanSharingPlanPlugin_1", "taxc-itp", new Object[0]), msg);
        // Picks the row to select after deletion from the value at property index 1 of the deleted
        // row. Example: value 2 with 5 rows gives 1; value 5 with 5 rows gives 0, because 6 > 5.
        int afterSelectRow = row.getInt(1) - 1;
        int entryCount = this.getModel().getEntryRowCount("planentity");
        if (entryCount == 0 || row.getInt(1) + 1 > entryCount) {
            afterSelectRow = 0;
        }
        // Stored under afterSelectRow as a string for the base class.
        this.getPageCache().put("afterSelectRow", String.valueOf(afterSelectRow));
    }

    @Override
    protected DynamicObject[] loadPlanDatas() {
        return ItpJtThanSharingPlanBussiness.queryItpJtThanSharePlanByIds(null);
    }

    @Override
    protected DynamicObject loadPlanData(Long id) {
        return ItpJtThanSharingPlanBussiness.queryItpJtThanSharePlanById(id);
    }

    @Override
    protected String getSharePlanEntityName() {
        // The same entity name is used for the delete in planDel.
        return "itp_jtthan_shardingplan";
    }

}
