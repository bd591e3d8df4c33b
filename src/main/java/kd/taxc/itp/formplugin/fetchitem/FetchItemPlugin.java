/*
 * Form plugin for editing an itp_fetchitem record. It limits the "parent" picker to items of the
 * chosen tax system, and it clears parent whenever the tax system changes. The OK button is
 * enabled only for orgs the user holds the given permission on. If a non-leaf item is saved with a
 * changed business type, the save is cancelled and a confirm box is shown. On Yes, confirmCallBack
 * saves the model's data entity through the operation service and closes the view. The callback id
 * "save" links beforeDoOperation to confirmCallBack.
 */
package kd.taxc.itp.formplugin.fetchitem;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.itp.business.taxorg.ItpTaxOrgCommonBusiness;

public class FetchItemPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Registering here makes beforeF7Select run whenever the parent picker is about to open.
        BasedataEdit parent = this.getControl("parent");
        parent.addBeforeF7SelectListener(this);
    }

    public void afterCreateNewData(EventObject e) {
        // New records may choose a tax system; loaded records get it locked in setSaveButton.
        getView().setEnable(Boolean.TRUE, "taxationsys");
    }

    @Override
    public void loadData(LoadDataEventArgs e) {
        setSaveButton();
    }

    private void setSaveButton() {

        // OK is enabled only when the request's current org is among the orgs returned for this
        // permission key.
        List<Long> allPermOrgs = ItpTaxOrgCommonBusiness.getAllPermOrgs(this.getView(), "4715a0df000000ac");
        boolean canEdit = allPermOrgs.contains(RequestContext.get().getOrgId());
        this.getView().setEnable(canEdit, "btnok");
        if (this.getView().getParentView() != null) {
            String parentEntityId = this.getView().getParentView().getEntityId();
            // When the form is opened from itp_accessconfig, the button is hidden even if the user
            // has permission.
            if ("itp_accessconfig".equalsIgnoreCase(parentEntityId)) {
                //来源主界面的隐藏保存 按钮
                this.getView().setVisible(Boolean.FALSE, "btnok");
            }
        }
        //设置编辑状态
        this.getView().setEnable(false, "taxationsys");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        if ("parent".equals(key)) {
            DynamicObject taxationsys = (DynamicObject) this.getModel().getValue("taxationsys");
            if (taxationsys != null) {
                // The same filter is added to both the list and the tree panes, so neither shows
                // items from another tax system.
                QFilter filter = new QFilter("taxationsys", "=", taxationsys.getLong("id"));
                ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
                formShowParameter.getListFilterParameter().getQFilters().add(filter);
                formShowParameter.getTreeFilterParameter().getQFilters().add(filter);
            } else {
                getView().showErrorNotification(ResManager.loadKDString("请先填写税收制度。",
                        "FetchItemPlugin_3",
                        "taxc-itp",
                        new Object[0]));
                // Cancelling keeps the picker closed until a tax system has been filled in.
                evt.setCancel(true);
            }

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("taxationsys".equals(name)) {
            // Parent candidates depend on the tax system, so the old parent is cleared to keep the
            // two fields consistent.
            this.getModel().setValue("parent", null);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        if (args.getSource() instanceof Save) {

            Object id = getModel().getValue("id");
            // A record without an id, or one not found in the database (below), is saved with no
            // prompt.
            if (Objects.isNull(id)) {
                return;
            }

            // 当前取数项目信息
            QFilter idFilter = new QFilter("id", "=", id);
            DynamicObject dbFetchItem = QueryServiceHelper.queryOne("itp_fetchitem",
                    "id,number,name,isleaf,biztype", new QFilter[]{idFilter});
            if (Objects.isNull(dbFetchItem)) {
                return;
            }

            // 末级项目无需确认
            boolean isLeaf = dbFetchItem.get("isleaf") == null || dbFetchItem.getBoolean("isleaf");
            if (isLeaf) {
                return;
            }

            // 提交界面新的业务类别
            DynamicObject bizType = (DynamicObject) getModel().getValue("biztype");
            // An empty business type is compared as id 0, so clearing it on an item whose stored
            // type is set also triggers the prompt.
            long bizTypeId = bizType == null ? 0L : bizType.getLong("id");

            if (bizTypeId != dbFetchItem.getLong("biztype")) {
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("save", this);
                getView().showConfirm(

                        ResManager.loadKDString("当前取数项目存在下级项目，更改业务类别会同步更新下级项目的业务类别，确定更改吗？",
                                "FetchItemPlugin_2", "taxc-itp", new Object[0]),

                        MessageBoxOptions.OKCancel, confirmCallBackListener);
                // The original save is cancelled because the actual save happens in
                // confirmCallBack; without this, the save would run before the user answers.
                args.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        if ("save".equalsIgnoreCase(evt.getCallBackId())) {
            // Any answer other than Yes leaves the form open and unsaved.
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                DynamicObject dataEntity = this.getModel().getDataEntity();
                OperationResult operationResult = OperationServiceHelper.executeOperate("save", "itp_fetchitem", new DynamicObject[]{dataEntity}, OperateOption.create());
                // The view closes only on success, so a failed save leaves the user's edits on
                // screen.
                if (operationResult.isSuccess()) {
                    this.getView().close();
                }
            }

        }
    }
}
