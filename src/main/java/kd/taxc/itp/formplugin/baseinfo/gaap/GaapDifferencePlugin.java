/*
 * Drives the GAAP difference bill and its embedded list, which is limited to rows whose gid equals
 * a value kept in the page cache. gid starts from the gid custom param when the form opens and is
 * replaced by the bill's primary key once data loads; setFilter reapplies it on each list filter
 * pass. The recalc option is hidden when the login org lacks the RECALC permission, and running it
 * rebuilds the details for the bill's org and kjnd, then refreshes the view.
 */
package kd.taxc.itp.formplugin.baseinfo.gaap;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.itp.business.gaap.CreateGaapDifferences;
import kd.taxc.itp.business.taxorg.ItpTaxOrgCommonBusiness;

/**
 * GAAP差异表
 *
 */
public class GaapDifferencePlugin extends AbstractBillPlugIn implements SetFilterListener {
    private static final String RECALC = "4730fc9f000025ae";

    @Override
    public void initialize() {
        super.initialize();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // An empty string marks a missing gid, and both filter points skip the gid filter in that
        // case, so Long.valueOf is only reached with a set value.
        String gid = "";
        if (customParams.get("gid") != null) {
            gid = customParams.get("gid").toString();
        }
        getPageCache().put("gid", gid);
        BillList billlistap = this.getControl("billlistap");
        if (!"".equalsIgnoreCase(gid)) {
            billlistap.setFilter(new QFilter("gid", "=", Long.valueOf(getPageCache().get("gid"))));
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billlistap = this.getControl("billlistap");
        billlistap.addSetFilterListener(this::setFilter);
    }
    @Override
    public void afterLoadData(EventObject e) {
        Object pkValue = this.getModel().getDataEntity().getPkValue();
        if (pkValue != null) {
            getPageCache().put("gid", pkValue.toString());
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        long id = this.getModel().getDataEntity().getLong("id");
        // An id of 0 means the bill has no stored record yet, so the permission check is skipped
        // and recalc keeps its configured visibility.
        if (!"0".equalsIgnoreCase(String.valueOf(id))) {
            //根据当前登录组织获取具有重新计算选项的权限
            long orgId = RequestContext.get().getOrgId();
            List<Long> allPermOrgs = ItpTaxOrgCommonBusiness.getAllPermOrgs(getView(), RECALC);
            if (!allPermOrgs.contains(orgId)) {
                //不包含，隐藏重新计算选项
                getView().setVisible(Boolean.FALSE, new String[]{"recalc"});
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Donothing) {
            if ("recalc".equalsIgnoreCase(((Donothing) args.getSource()).getOperateKey())) {
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                Date kjnd = DateUtils.stringToDate2(DateUtils.format((Date) this.getModel().getValue("kjnd")));
                // The details are rebuilt for this org and year with TRUE as the third argument;
                // refresh then reloads the form so the rebuilt data shows.
                CreateGaapDifferences.createDifferencesDetails(org.getLong("id"), kjnd, Boolean.TRUE);
                getView().invokeOperation("refresh");
            }
        }
    }

    @Override
   public void setFilter(SetFilterEvent setFilterEvent) {
        if (!"".equalsIgnoreCase(getPageCache().get("gid"))) {
            setFilterEvent.getQFilters().add(new QFilter("gid", "=", Long.valueOf(getPageCache().get("gid"))));
        }
    }
}
