/*
 * Drives the multi-organisation query list of accrual comparison declaration sheets. When the list
 * is built it fills filter defaults from the form's custom parameters, and on new data it may hide
 * the comparison-type control depending on an app parameter of the user's default tax
 * organisation. A selected row's fields are copied into custom parameters for the form that opens
 * it. Unaudit runs in two passes: the first cancels itself and asks for confirmation when
 * calibrated sheets are selected, and the confirm callback sets isConfirmUnaudit and calls unaudit
 * again so the second pass goes through.
 */
package kd.taxc.itp.formplugin.jtysbthan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.itp.business.taxorg.ItpTaxOrgCommonBusiness;
import kd.taxc.itp.formplugin.declarereport.AbstractItpDeclareReportMultiListPlugin;

/**
 * @Description 计提申报表查询 多组织列表页面
 */
public class AccrualDeclareThanMultiQueryListPlugin extends AbstractItpDeclareReportMultiListPlugin {

    private static final String TSBD = "tsbd";
    private static final String CONFIRM_UNAUDIT_KEY = "confirmUnaudit";

    /**
     * Per-view flag meaning the user has confirmed unaudit; beforeDoOperation resets it after each
     * unaudit pass that is not cancelled for confirmation.
     */
    private Boolean isConfirmUnaudit = Boolean.FALSE;

    /**
     * Entity whose bills are loaded by primary key to check calibration before unaudit.
     */
    private static final String ENTITY_NAME = "itp_accrualdec_than_list";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Filter defaults come from the custom parameters the caller passed when showing this
        // list; a missing key leaves a null default.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        FilterContainerInitEvent contInitEvent = args.getFilterContainerInitEvent();
        List<FilterColumn> filterColumnList = contInitEvent.getCommonFilterColumns();
        List<FilterColumn> schemeColumnList = contInitEvent.getSchemeFilterColumns();
        // 获取模板类型列表
        List<String> templates = getTemplateTypeList();
        List<ComboItem> combos = new ArrayList<>(templates.size());
        for (FilterColumn column : filterColumnList) {
            // 常规查询的税种赋值
            if ("taxsystem.name".equals(column.getFieldName())) {
                CommonFilterColumn typeColumn = (CommonFilterColumn) column;
                // The tax-system common filter always defaults to "1". It becomes mandatory only
                // when the caller passed nolimit as the exact string "false".
                column.setDefaultValue("1");
                String nolimit = (String) customParams.get("nolimit");
                if ("false".equals(nolimit)) {
                    typeColumn.setMustInput(true);
                }
            }
            if ("accountsettype".equals(column.getFieldName())) {
                String accountsettype = (String) customParams.get("accountsettype");
                column.setDefaultValue(accountsettype);
            }
            if ("billstatus".equals(column.getFieldName())) {
                String billstatus = (String) customParams.get("billstatus");
                column.setDefaultValue(billstatus);
            }

        }
        // Only the first scheme column named taxsystem.name is changed; the loop stops there.
        for (FilterColumn column : schemeColumnList) {
            if ("taxsystem.name".equals(column.getFieldName())) {
                SchemeFilterColumn typeColumn = (SchemeFilterColumn) column;
                typeColumn.setComboItems(combos);
                break;
            }
        }
    }

    /**
     * Runs when the list's data is created, so the control's visibility is fixed before the user
     * sees the page.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取当前用户的默认组织
        Long defaultOrgId = ItpTaxOrgCommonBusiness.getParameterSettingValueDefaultOrgId(RequestContext.get().getOrgId(), RequestContext.get().getCurrUserId());
        // Without a default tax organisation there is nothing to read the parameter for, so the
        // method stops after the error notice and comparisontype stays visible.
        if (defaultOrgId == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前用户没有可用的税务组织，请前往基础资料进行配置或联系管理员。", "AccrualDeclareThanMultiQueryListPlugin_12", "taxc-itp", new Object[0]));
            return;
        }
        // 按默认组织读取集团所得税汇缴比对参数
        String parameterValue = (String) SystemParamUtil.getAppParameter("itp", "jtsdshjsbd", defaultOrgId);
        // The comparison is case-insensitive, so "TSBD" or "Tsbd" also hides the comparisontype
        // control.
        if ("tsbd".equalsIgnoreCase(parameterValue)) {
            this.getView().setVisible(false, new String[]{"comparisontype"});
        }

    }

    /**
     * Maps row fields to the key names the opened form expects. The taxsystem reference must be
     * set, because getLong is called on it directly and a null reference throws
     * NullPointerException.
     */
    @Override
    protected void setExtendCustomParams(Map<String, Object> customParams, DynamicObject object){
        customParams.put("papers_status", object.get("billstatus"));
        customParams.put("taxationsys", ((DynamicObject) object.get("taxsystem")).getLong("id")); // 税种
        customParams.put("zt_type", object.getString("accountsettype"));//核算主体
        customParams.put("comment", object.getString("remarks"));//备注
        customParams.put("comparisontype", object.getString("comparisontype"));//比对类型
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Unaudit may arrive from a Donothing or a FormOperate source. Any other source leaves the
        // key null, so the unaudit logic is skipped.
        String operateKey = null;
        if (args.getSource() instanceof Donothing) {
            operateKey = ((Donothing) args.getSource()).getOperateKey();
        } else if (args.getSource() instanceof FormOperate) {
            operateKey = ((FormOperate) args.getSource()).getOperateKey();
        }
        if ("unaudit".equals(operateKey)) {
            // On the second pass, triggered from confirmCallBack, the flag is true and the
            // calibration check is skipped.
            if (!this.isConfirmUnaudit) {
                ListSelectedRowCollection selectedRows = args.getListSelectedData();
                if (selectedRows != null && !selectedRows.isEmpty()) {
                    Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                    DynamicObject[] bills = BusinessDataServiceHelper.load(primaryKeyValues, MetadataServiceHelper.getDataEntityType(ENTITY_NAME));
                    // Only the first entry row's isadjuest decides whether a bill counts as
                    // calibrated. For example, bills A and B with first rows "yes" and "no" give
                    // "A", and bills with no entry rows are never listed.
                    String billNos = Arrays.stream(bills)
                            .filter(s -> {
                                DynamicObjectCollection entryentity = s.getDynamicObjectCollection("entryentity");
                                if (entryentity != null && !entryentity.isEmpty()) {
                                    String isadjuest = entryentity.get(0).getString("isadjuest");
                                    return "yes".equals(isadjuest);
                                }
                                return false;
                            })
                            .map(s -> s.getString("billno"))
                            .collect(Collectors.joining("，"));
                    if (StringUtil.isNotBlank(billNos)) {
                        // The operation is cancelled before the dialog opens, so nothing is
                        // unaudited until the user answers. The return keeps the flag unchanged
                        // for the callback.
                        args.setCancel(true);
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(AccrualDeclareThanMultiQueryListPlugin.CONFIRM_UNAUDIT_KEY, this);
                        getView().showConfirm(String.format(ResManager.loadKDString("以下比对底稿已完成校准计提操作，反审核后校准状态将重置为未校准。计提底稿的已校准数据不会被回退，重新审核后需在计提底稿上再次进行校准年初数操作。已校准的报表编号：%s。确认要对以上数据执行反审核吗？", "AccrualDeclareThanMultiQueryListPlugin_1", "taxc-itp", new Object[0]), billNos), MessageBoxOptions.OKCancel, confirmCallBacks);
                        return;
                    }
                }
            }
            // Reached when unaudit proceeds, either confirmed or with no calibrated bills, so the
            // next unaudit request checks again.
            this.isConfirmUnaudit = Boolean.FALSE;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only answers to the unaudit dialog are handled here; other callbacks pass through to the
        // superclass.
        if (AccrualDeclareThanMultiQueryListPlugin.CONFIRM_UNAUDIT_KEY.equals(e.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(e.getResult())) {
                this.isConfirmUnaudit = Boolean.TRUE;
                // Re-runs unaudit with the flag set, so beforeDoOperation lets it proceed without
                // asking again.
                getView().invokeOperation("unaudit");
            } else {
                this.isConfirmUnaudit = Boolean.FALSE;
            }
        }
    }

    @Override
    public String getModelNumber() {
        return MultiTableEnum.TSD001.getModel();
    }

    @Override
    protected List<String> getTemplateTypeList() {
        // The two template types returned to the base class, which may use them to limit the
        // list's templates.
        List<String> types = new ArrayList<>(2);
        types.add("jtysbbd_bd");
        types.add("jtysbbd_jt");
        return types;
    }
}
