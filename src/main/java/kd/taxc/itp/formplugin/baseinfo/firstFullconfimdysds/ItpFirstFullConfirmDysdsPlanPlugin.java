/*
 * Drives the bill form of a first full-confirmation plan. It presets the taxation system passed
 * from the list, narrows the org, fetch item and taxation system lookups, and asks for
 * confirmation before a taxation-system change clears the fetch-item entry. The page cache links
 * the change handler and the confirm callback. It holds the previous taxation system id and a
 * resetTaxationsys flag that marks a change as the plugin's own rollback. Fetch-item choices
 * depend on the chosen taxation system, which is why changing it empties that entry.
 */
package kd.taxc.itp.formplugin.baseinfo.firstFullconfimdysds;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.tree.TreeFilterParameter;
import kd.taxc.itp.business.fetchitem.FetchItemsBussiness;
import kd.taxc.itp.business.taxationsys.ItpTaxationsysCommonBusiness;
import kd.taxc.itp.business.taxorg.ItpTaxOrgCommonBusiness;

import org.apache.commons.lang3.ObjectUtils;

public class ItpFirstFullConfirmDysdsPlanPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final String ADDNEW = "addNew";
    private static final String ORG = "org";
    private static final String FETCHITEM = "fetchitem";
    private static final String TAXATIONSYS = "taxationsys";
    private static final String TRUE = "true";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit org = this.getControl(ORG);
        org.addBeforeF7SelectListener(this);
        BasedataEdit fetchitem = this.getControl(FETCHITEM);
        fetchitem.addBeforeF7SelectListener(this);
        BasedataEdit taxationsys = this.getControl(TAXATIONSYS);
        taxationsys.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object taxationsys = this.getView().getFormShowParameter().getCustomParams().get("taxationsys");
        Object billStatus = this.getView().getFormShowParameter().getCustomParams().get("billStatus");
        // This only applies when the form is opened with billStatus addNew, as set by the list
        // plugin, and a non-empty taxationsys id. Otherwise the field stays empty.
        if (ObjectUtils.isNotEmpty(billStatus) && ObjectUtils.isNotEmpty(taxationsys) && ADDNEW.equalsIgnoreCase(billStatus.toString())) {
            this.getModel().setValue(TAXATIONSYS, taxationsys);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
        TreeFilterParameter treeFilterParameter = listShowParameter.getTreeFilterParameter();
        QFilter qFilter = null;
        // The org lookup offers the tax main orgs minus those already on rows of entryentity_org,
        // so the same org cannot be picked twice. For example, main orgs [1, 2, 3] with org 2 on a
        // row give the filter id in [1, 3].
        if (ORG.equalsIgnoreCase(name)) {
            DynamicObjectCollection orgs = this.getModel().getEntryEntity("entryentity_org");
            List<Long> selectIds = orgs.stream().map(o -> o.getLong("org.id")).collect(Collectors.toList());
            List<Long> taxorgList = ItpTaxOrgCommonBusiness.queryTaxcMain();
            taxorgList.removeAll(selectIds);
            qFilter = new QFilter("id", "in", taxorgList);
        } else if (FETCHITEM.equalsIgnoreCase(name)) {
            DynamicObject taxationsys = getModel().getDataEntity().getDynamicObject("taxationsys");
            // Fetch items are scoped by the taxation system, so with none chosen the lookup is
            // cancelled and an error is shown.
            if (ObjectUtils.isEmpty(taxationsys)) {
                evt.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("请选择税收制度。", "ItpFirstFullConfirmDysdsPlanPlugin_0", "taxc-itp", new Object[0]));
                return;
            }
            DynamicObjectCollection items = this.getModel().getEntryEntity("entryentity_item");
            List<Long> selectIds = items.stream().map(o -> o.getLong("fetchitem.id")).collect(Collectors.toList());
            // Candidate fetch items come from the chosen taxation system, minus those already on
            // entryentity_item rows.
            List<Long> fetchItems = FetchItemsBussiness.getFetchItems(taxationsys.getLong("id"));
            fetchItems.removeAll(selectIds);
            qFilter = new QFilter("id", "in", fetchItems);
        } else if (TAXATIONSYS.equalsIgnoreCase(name)) {
            List<Long> validTaxationsys = ItpTaxationsysCommonBusiness.queryValidTaxationsys();
            qFilter = new QFilter("id", "in", validTaxationsys);
        }
        // The same filter goes to both the list and the tree so both views of the lookup are
        // narrowed. For any other field name nothing is added.
        if (ObjectUtils.isNotEmpty(qFilter)) {
            listFilterParameter.getQFilters().add(qFilter);
            treeFilterParameter.getQFilters().add(qFilter);
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (TAXATIONSYS.equalsIgnoreCase(name)) {
            // Only the first change set entry is read, which gives the value before the edit so it
            // can be restored if the user cancels.
            Object oldValue = e.getChangeSet()[0].getOldValue();
            showConfirmTips(name, oldValue);
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // A Yes result empties the fetch-item entry, adds one blank default row and sets the flag
        // to false. Otherwise the flag is set to true before the cached old id is restored. This
        // lets the propertyChanged fired by that setValue be recognised as a rollback, so it does
        // not prompt again.
        if (TAXATIONSYS.equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                getModel().deleteEntryData("entryentity_item");
                getModel().createNewEntryRow("entryentity_item");
                getPageCache().put("resetTaxationsys", "false");
            } else {
                getPageCache().put("resetTaxationsys", "true");
                getModel().setValue(TAXATIONSYS, getPageCache().get(TAXATIONSYS));
            }
        }
    }

    private void showConfirmTips(String fieldKey, Object oldValue) {
        if (StringUtils.equalsIgnoreCase(fieldKey, TAXATIONSYS)) {
            // A missing flag is read as an empty string, which counts as a user edit.
            String resetTaxationsys = getPageCache().get("resetTaxationsys") != null ? getPageCache().get("resetTaxationsys") : "";
            if (!TRUE.equalsIgnoreCase(resetTaxationsys)) {
                // For a user edit, the old id is cached for a possible rollback, or an empty
                // string if there was none. A confirm is shown only when the entry holds data, and
                // with no data the new value is kept without prompting.
                getPageCache().put(TAXATIONSYS, oldValue == null ? "" : ((DynamicObject) oldValue).getString("id"));
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(fieldKey, this);
                //默认保存一行
                if (hasEntryRows()) {
                    this.getView().showConfirm(ResManager.loadKDString("修改【税收制度】，将清空取数项目中的数据，确认要修改吗？", "ItpFirstFullConfirmDysdsPlanPlugin_1", "taxc-itp", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListener);
                }
            } else {
                // This is a rollback change, so the flag is cleared and the next user edit prompts
                // again.
                getPageCache().put("resetTaxationsys", "");
            }
        }
    }

    /**
     * 判断取数项目分录是否有数据（仅有一行且未填取数项目的默认行视为无数据）
     */
    private boolean hasEntryRows() {
        // Two or more rows give true. A single row gives true only if fetchitem has a value, and
        // zero rows give false.
        int size = getModel().getEntryRowCount("entryentity_item");
        if (size > 1) {
            return true;
        } else if (size == 1 && getModel().getValue(FETCHITEM) != null) {
            return true;
        } else {
            return false;
        }
    }
}
