/*
 * Limits a declaration-report list to its template types and to the org and period passed in when
 * the list was opened. New and open actions are rerouted to the shared edit form. Subclasses
 * supply the model number and template types, and may add parameters through
 * setExtendCustomParams, which beforeShowBill calls only for an existing bill.
 */
package kd.taxc.itp.formplugin.declarereport;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 申报表多组织列表：列表只显示本页面的模板类型，新增或打开单据时进入申报表编辑页面
 */
public abstract class AbstractItpDeclareReportMultiListPlugin extends AbstractListPlugin {

    /**
     * 计提与申报比对编辑页面
     */
    protected static final String EDIT_FORM_ID = "itp_accrualdec_than_edit";

    /**
     * 打开列表时传入的过滤条件
     */
    private static final String[] PARAM_FILTERS = {"org", "taxsystem", "skssqq", "skssqz"};

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The template filter is always added, whatever custom parameters came in.
        e.getQFilters().add(new QFilter("templatetype", "in", getTemplateTypeList()));
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        for (String key : PARAM_FILTERS) {
            Object value = customParams.get(key);
            // An absent parameter adds no filter. A skssqq or skssqz string is parsed to a Date
            // before comparing; any other value is used as passed.
            if (value != null) {
                e.getQFilters().add(new QFilter(key, "=", value instanceof String && key.startsWith("skss") ? DateUtils.stringToDate2((String) value) : value));
            }
        }
    }

    /**
     * 新增、打开单据时改为打开申报表编辑页面，单据的表头信息通过自定义参数传入
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter parameter = e.getParameter();
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("modelnumber", getModelNumber());
        // A null pk means a new bill, so the edit form receives only modelnumber.
        Object pk = parameter.getPkId();
        if (pk != null) {
            // The bill is loaded in full so its header values can travel as custom parameters,
            // with the dates formatted as strings.
            DynamicObject object = BusinessDataServiceHelper.loadSingle(pk, this.getView().getEntityId());
            customParams.put("id", object.getPkValue());
            customParams.put("org", object.getLong("org.id"));
            customParams.put("skssqq", format(object.getDate("skssqq")));
            customParams.put("skssqz", format(object.getDate("skssqz")));
            customParams.put("templatetype", object.getString("templatetype"));
            setExtendCustomParams(customParams, object);
        }
        parameter.setFormId(EDIT_FORM_ID);
        // The pk is cleared because the form opened is EDIT_FORM_ID, not this list's bill; the
        // bill id travels in the id custom parameter instead.
        parameter.setPkId(null);
        parameter.setCustomParams(customParams);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
    }

    private static String format(Date date) {
        // Null dates stay null instead of being formatted.
        return date == null ? null : DateUtils.format(date);
    }

    /**
     * 打开编辑页面时各页面自己的参数
     */
    protected void setExtendCustomParams(Map<String, Object> customParams, DynamicObject object) {
    }

    /**
     * 申报表模型编码
     */
    public abstract String getModelNumber();

    /**
     * 列表显示的模板类型
     */
    protected abstract List<String> getTemplateTypeList();
}
