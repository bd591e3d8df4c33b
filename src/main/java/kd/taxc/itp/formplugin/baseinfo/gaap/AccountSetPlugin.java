/*
 * Handles the account-set plan bill form. For saved plans it turns off checkmodify when the
 * current org lacks the given permission, and it sets heightLimit to false on the org entry grid
 * after loading. It also narrows the org lookup, leaving out orgs already on this plan and orgs on
 * any other enabled plan. When permitted tax orgs are found, the lookup is limited to them, so an
 * org stays in only one enabled plan at selection time as well.
 */
package kd.taxc.itp.formplugin.baseinfo.gaap;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.tree.TreeFilterParameter;
import kd.taxc.itp.business.taxorg.ItpTaxOrgCommonBusiness;

/**
 * @desc 账簿方案单据插件
 */
public class AccountSetPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    private static final String ZERO = "0";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        long id = this.getModel().getDataEntity().getLong("id");
        // An id of zero means the plan has not been saved yet, so the permission check applies
        // only to existing plans.
        if (!ZERO.equalsIgnoreCase(String.valueOf(id))) {
            long orgId = RequestContext.get().getOrgId();
            List<Long> allPermOrgs = ItpTaxOrgCommonBusiness.getAllPermOrgs(getView(), "4715a0df000000ac");
            if (!allPermOrgs.contains(orgId)) {
                this.getModel().setValue("checkmodify", false);
            }
        }
        // Resetting the changed flag keeps the setValue above from marking the form as edited.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterLoadData(EventObject e) {
        Map<String, Object> map = new HashMap<>(2);
        map.put("heightLimit", false);
        this.getView().updateControlMetadata("entryentity", map);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
        TreeFilterParameter treeFilterParameter = listShowParameter.getTreeFilterParameter();
        if ("org".equalsIgnoreCase(name)) {
            DynamicObjectCollection orgs = this.getModel().getEntryEntity("entryentity");
            List<Long> selectIds = orgs.stream().map(o -> o.getLong("org.id")).collect(Collectors.toList());

            // This bill's own pk is excluded, so only other enabled plans count as holding an org.
            DynamicObject[] enableplans = BusinessDataServiceHelper.load("itp_gaap_accountset", "id,entryentity.org", new QFilter[]{
                    new QFilter("enable", "=", Boolean.TRUE).and(
                            new QFilter("id", "not in", getModel().getDataEntity().getPkValue()))
            });
            List<Long> isExistIds = new ArrayList<>(12);
            for (DynamicObject enableplan : enableplans) {
                DynamicObjectCollection orgColls = (DynamicObjectCollection) enableplan.get("entryentity");
                for (DynamicObject orgColl : orgColls) {
                    isExistIds.add(orgColl.getLong("org.id"));
                }
            }
            if (selectIds != null) {
                selectIds.addAll(isExistIds);
            } else {
                selectIds = isExistIds;
            }
            // 权限过滤
            List<Long> allTaxOrgs = ItpTaxOrgCommonBusiness.queryOrgIdByViewWithPerm("10");
            // When no permitted orgs come back, no permission filter is added. The list side takes
            // it through setFilter while the tree side appends it to its filters.
            if (!ObjectUtils.isEmpty(allTaxOrgs)) {
                QFilter authFilter = new QFilter("id", "in", allTaxOrgs);
                listFilterParameter.setFilter(authFilter);
                treeFilterParameter.getQFilters().add(authFilter);
            }
            // Taken orgs are excluded from both list and tree. For example, if this plan has org 1
            // and another enabled plan has org 4, the filter is id not in [1, 4].
            if (selectIds != null && selectIds.size() > 0) {
                QFilter qFilter = new QFilter("id", "not in", selectIds);
                listFilterParameter.getQFilters().add(qFilter);
                treeFilterParameter.getQFilters().add(qFilter);
            }
        }
    }

}
