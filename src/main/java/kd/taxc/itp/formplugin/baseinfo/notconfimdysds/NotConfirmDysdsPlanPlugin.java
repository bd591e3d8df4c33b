/*
 * Drives a bill form that holds a taxation system plus entry grids of organizations and fetch
 * items. A new bill can be preset with a taxation system passed in as custom parameters. Lookups
 * on org, fetch item and taxation system are narrowed to allowed ids, and the org and fetch-item
 * lookups also leave out ids already in their grids. Changing the taxation system while fetch
 * items exist asks for confirmation before the grid is cleared. The old value and a reset flag in
 * the page cache let a cancel restore the previous system without prompting a second time.
 */
package kd.taxc.itp.formplugin.baseinfo.notconfimdysds;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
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

public class NotConfirmDysdsPlanPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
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
        // The field is set only when both parameters are present and the flag matches "addNew",
        // ignoring case; otherwise it keeps its default.
        if (ObjectUtils.isNotEmpty(billStatus) && ObjectUtils.isNotEmpty(taxationsys) && ADDNEW.equalsIgnoreCase(billStatus.toString())) {
            this.getModel().setValue(TAXATIONSYS, taxationsys);
        }
        
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        // The same filter is later added to both the list and its tree parameters, so the tree
        // pane is narrowed the same way as the list.
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
        TreeFilterParameter treeFilterParameter = listShowParameter.getTreeFilterParameter();
        QFilter qFilter = null;
        if (ORG.equalsIgnoreCase(name)) {
            //去掉已选择组织
            DynamicObjectCollection orgs = this.getModel().getEntryEntity("entryentity_org");
            List<Long> selectIds = orgs.stream().map(o -> o.getLong("org.id")).collect(Collectors.toList());
            List<Long> taxorgList = ItpTaxOrgCommonBusiness.queryTaxcMain();
            // removeAll changes the returned list in place; for example, main tax orgs [1,2,3]
            // with 2 already in the grid leave [1,3] as the allowed ids.
            taxorgList.removeAll(selectIds);
            qFilter = new QFilter("id", "in", taxorgList);
        } else if (FETCHITEM.equalsIgnoreCase(name)) {
            DynamicObject taxationsys = this.getModel().getDataEntity().getDynamicObject(TAXATIONSYS);
            // Fetch items are looked up per taxation system, so the lookup is cancelled with an
            // error until one is chosen.
            if (ObjectUtils.isEmpty(taxationsys)) {
                evt.setCancel(true);
                //请选择税收制度。
                this.getView().showErrorNotification(ResManager.loadKDString("请选择税收制度。", "NotConfirmDysdsPlanPlugin_0", "taxc-itp", new Object[]{}));
                return;
            }
            DynamicObjectCollection items = this.getModel().getEntryEntity("entryentity_item");
            List<Long> selectIds = items.stream().map(o -> o.getLong("fetchitem.id")).collect(Collectors.toList());
            List<Long> fetchItems = FetchItemsBussiness.getFetchItems(taxationsys.getLong("id"));
            // Same exclusion as for orgs: fetch items already in the item grid are dropped from
            // the allowed ids.
            fetchItems.removeAll(selectIds);
            qFilter = new QFilter("id", "in", fetchItems);
        } else if (TAXATIONSYS.equalsIgnoreCase(name)) {
            List<Long> validTaxationsys = ItpTaxationsysCommonBusiness.queryValidTaxationsys();
            qFilter = new QFilter("id", "in", validTaxationsys);
        }
        // qFilter stays null for any other field, which leaves that lookup unfiltered.
        if (ObjectUtils.isNotEmpty(qFilter)) {
            listFilterParameter.getQFilters().add(qFilter);
            treeFilterParameter.getQFilters().add(qFilter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (TAXATIONSYS.equalsIgnoreCase(name)) {
            // Only the first change entry is read; its old value is what a cancel has to restore.
            ChangeData changeData = e.getChangeSet()[0];
            Object oldValue = changeData.getOldValue();
            showConfirmTips(name, oldValue);
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The callback id is the field key that showConfirmTips passes to ConfirmCallBackListener.
        if (TAXATIONSYS.equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                this.getModel().deleteEntryData("entryentity_item");
                // Clearing and then adding one blank row leaves a single empty row, which
                // hasEntryRows treats as an empty grid.
                this.getModel().createNewEntryRow("entryentity_item");
                getPageCache().put("resetTaxationsys", "false");
            } else {
                // The flag is set before setValue because restoring the value fires
                // propertyChanged again, and the flag makes showConfirmTips skip the prompt for
                // that change.
                getPageCache().put("resetTaxationsys", TRUE);
                // Writes back the id cached in showConfirmTips; it is an empty string when no
                // taxation system was set before.
                this.getModel().setValue(TAXATIONSYS, getPageCache().get(TAXATIONSYS));
            }
        }

    }

    private void showConfirmTips(String fieldKey, Object oldValue) {
        if (StringUtils.equalsIgnoreCase(fieldKey, TAXATIONSYS)) {
            // A missing cache entry counts as an empty flag, so the change is treated as a user
            // edit.
            String resetTaxationsys = getPageCache().get("resetTaxationsys") != null ? getPageCache().get("resetTaxationsys") : "";
            if (!TRUE.equalsIgnoreCase(resetTaxationsys)) {
                // The old id is cached before any prompt so that a cancel in confirmCallBack can
                // put it back.
                getPageCache().put(TAXATIONSYS, oldValue == null ? "" : ((DynamicObject) oldValue).getString("id"));
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(fieldKey, this);
                // With no fetch items in the grid, no prompt is shown and the new value simply
                // stands.
                if (hasEntryRows()) {
                    this.getView().showConfirm(ResManager.loadKDString("修改“税收制度”，将清空取数项目中的数据，确认要修改吗？", "NotConfirmDysdsPlanPlugin_1", "taxc-itp", new Object[]{}), MessageBoxOptions.OKCancel, confirmCallBackListener);
                }
            } else {
                // This change came from restoring the old value; clearing the flag makes the next
                // user change prompt again.
                getPageCache().put("resetTaxationsys", "");
            }
        }

    }

    /**
     * The grid counts as filled with two or more rows, or one row whose fetchitem is set; one row
     * with fetchitem null returns false.
     */
    private boolean hasEntryRows() {
        int size = this.getModel().getEntryRowCount("entryentity_item");
        if (size > 1) {
            return true;
        } else if (size == 1 && this.getModel().getValue("fetchitem") != null) {
            return true;
        }
        return false;
    }
}
