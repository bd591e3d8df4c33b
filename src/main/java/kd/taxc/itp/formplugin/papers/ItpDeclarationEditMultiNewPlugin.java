/*
 * Drives the tax-draft edit page from header selection through calibration and saving.
 * Organisation and taxationsys pickers are filtered through beforeF7Select. Header changes in
 * propertyChanged check the organisation, normalise the period dates, create a bill number and
 * load the report through UnifiedDeclareReportEditHelper. The adjustncs and canceladjust
 * operations pass through afterDoOperation and confirmCallBack, build a compare map, push it into
 * the child report and reload it. They also leave "isAdjustRta" or "isCancelAdjustRta" in the page
 * cache. doAfterSuccessSave reads those markers, so a successful save must follow either operation
 * before the comparison table records the change.
 */
package kd.taxc.itp.formplugin.papers;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.UnifiedDeclareReportEditFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.service.UnifiedDeclareReportEditService;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.enums.ProvisionHyperlinkParamsEnum;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.formplugin.taxdeclare.helper.UnifiedDeclareReportEditAdapter;
import kd.taxc.bdtaxr.formplugin.taxdeclare.helper.UnifiedDeclareReportEditHelper;
import kd.taxc.itp.business.license.ItpLicenseCheckBusiness;
import kd.taxc.itp.business.multideclarereport.ItpMultiDeclareReportBussiness;
import kd.taxc.itp.business.papers.ItpDraftAdjustDataBussiness;
import kd.taxc.itp.business.papers.ItpDraftBussiness;
import kd.taxc.itp.business.papers.ItpDraftEncodingBussiness;
import kd.taxc.itp.business.papers.ItpTaxLossDraftBussiness;
import kd.taxc.itp.business.papers.ProvisionDeclarationComparisonBusiness;
import kd.taxc.itp.business.papers.adjust.impl.ItpDraftAdjustBussiness;
import kd.taxc.itp.business.papers.adjust.vo.QueryBussinessVo;
import kd.taxc.itp.business.provision.jtplan.ItpJtPlanBussiness;
import kd.taxc.itp.business.taxationsys.ItpTaxationsysCommonBusiness;
import kd.taxc.itp.business.taxorg.ItpTaxOrgCommonBusiness;

/**
 * 申报草稿编辑表单
 *
 */
public class ItpDeclarationEditMultiNewPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, UnifiedDeclareReportEditAdapter {

    private static Log logger = LogFactory.getLog(ItpDeclarationEditMultiNewPlugin.class);

    /**
     * Maps the plan period codes returned by ItpJtPlanBussiness.getProvisionPeriod ("month",
     * "season", "year") to localised unit names. It is used only to fill the %s in the
     * period-mismatch message of checkJtplanAndDate. Any other code looks up null.
     */
    private static final Map<String, String> cycleMap = new HashMap<>(4);
    static {
        cycleMap.put("month", ResManager.loadKDString("月", "ItpDeclarationEditMultiNewPlugin_5", "taxc-itp", new Object[0]));
        cycleMap.put("season", ResManager.loadKDString("季度", "ItpDeclarationEditMultiNewPlugin_6", "taxc-itp", new Object[0]));
        cycleMap.put("year", ResManager.loadKDString("年", "ItpDeclarationEditMultiNewPlugin_7", "taxc-itp", new Object[0]));
    }
    /**
     * 组织字段
     */
    protected final static String ORGID_KEY = "orgid";
    /**
     * 纳税组织字段
     */
    protected final static String ORG_SEL = "org";

    /**
     * 是否需要重新生成的key
     */
    protected final static String RECALC_KEY = "recalc";

    /**
     * 编辑事件
     */
    protected static final String EDIT_KEY = "edit";
    /**
     * Header fields that propertyChanged reacts to. A change to any other property returns at
     * once, so a new header field must be added here before its changes reload the report.
     */
    private static final List containsPropertychangeFields;
    /**
     * Callback id of the confirm asking whether an existing calibration may be overwritten.
     * confirmCallBack tells it apart from the "adjustncs" and "recalc" callbacks by this id.
     */
    private static final String CONFIRM_OVERWRITE_ADJUST = "confirmOverwriteAdjust";
    /**
     * Set to TRUE only after the overwrite confirm is answered Yes, just before adjustncs is
     * invoked again. That second pass then skips the confirm, and the flag is reset to FALSE
     * straight away, so every later calibration asks again.
     */
    private Boolean isConfirmOverwriteAdjust = Boolean.FALSE;

    /**
     * Hooks this plugin's beforeF7Select onto the org and taxationsys pickers. The other F7 fields
     * on the form keep their default lists.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit org = (BasedataEdit) this.getControl(ORG_SEL);
        org.addBeforeF7SelectListener(this);
        BasedataEdit taxationsys = (BasedataEdit) this.getControl("taxationsys");
        taxationsys.addBeforeF7SelectListener(this);
    }
    static {
        containsPropertychangeFields = Arrays
                .asList("org", "taxationsys", "isadjustperiod", "adjustperiod", "skssqq", "skssqz", "zt_type");
    }

    /**
     * A new draft starts with the calibrate and cancel-calibration buttons disabled. Only the
     * "edit" operation in afterDoOperation enables them again.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setEnable(false, "adjustncs");
        this.getView().setEnable(false, "canceladjust");
    }

    /**
     * Only org and taxationsys are registered, so one of the two branches normally builds the
     * filter. If neither matches, null is passed to setFilter.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        QFilter qFilter = null;
        if(ORG_SEL.equalsIgnoreCase(name)) {
            List<Long> isTaxpayerOrg = ItpTaxOrgCommonBusiness.queryTaxcMainOrgIdByIsTaxpayerWithPerm();
            qFilter = new QFilter("id", "in", isTaxpayerOrg);
            // Organisations are limited to the permitted taxpayer ids, and the filter goes on both
            // the tree (here) and the list (below). For taxationsys, only enabled records whose
            // ids are in the valid list remain.
            formShowParameter.getTreeFilterParameter().getQFilters().add(qFilter);
        } else if("taxationsys".equalsIgnoreCase(name)) {
            qFilter = new QFilter("enable", "=", Boolean.TRUE);
            List<Long> validTaxationsys = ItpTaxationsysCommonBusiness.queryValidTaxationsys();
            qFilter.and("id", "in", validTaxationsys);
        }

        // This replaces any list filter already present, rather than adding to it.
        formShowParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * Handles every header edit: it checks the organisation, fixes the period dates and, once all
     * required header values are present, builds the bill number and loads the report data.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String appid = this.getView().getFormShowParameter().getFormConfig().getAppId();
        ChangeData[] changeData = e.getChangeSet();
        // No app id or an empty change set means there is nothing to react to.
        if (appid == null || changeData == null || changeData.length == 0) {
            return;
        }

        String name = e.getProperty().getName();
        if (!containsPropertychangeFields.contains(name)) {
            return;
        }
        Object newValue = changeData[0].getNewValue();
        // Clearing a watched field is not allowed. The old value is written back and the change
        // goes no further. A field that moves from null to null carries on.
        if ((newValue == null) && null != changeData[0].getOldValue()) {
            getModel().getDataEntity().set(name, changeData[0].getOldValue());
            return;
        }

        Long orgId = this.getModel().getDataEntity().getLong("org.id");
        Long taxationsysId = this.getModel().getDataEntity().getLong("taxationsys.id");
        Date skssqq = this.getModel().getDataEntity().getDate("skssqq");
        Date skssqz = this.getModel().getDataEntity().getDate("skssqz");
        String ztType = this.getModel().getDataEntity().getString("zt_type");
        boolean isadjustperiod = this.getModel().getDataEntity().getBoolean("isadjustperiod");
        // An empty organisation or taxationsys becomes 0L, so the later zero checks can stand for
        // "not chosen".
        orgId = ObjectUtils.isEmpty(orgId) ? 0L : orgId;
        taxationsysId = ObjectUtils.isEmpty(taxationsysId) ? 0L : taxationsysId;
        // Stays true unless the change was to skssqq or skssqz. In that case the plan-existence
        // check below is skipped, because the user has chosen the dates directly.
        boolean isAdjustDate = true;
        // The flag is read and then reset to "false" at once. A rejected organisation is written
        // back without an event, so it leaves the flag "false" and the next change is checked too.
        boolean needOrgCheck = ObjectUtils.isEmpty(getPageCache().get("isChange"))
                || "false".equals(getPageCache().get("isChange"));
        getPageCache().put("isChange", "false");
        if (ORG_SEL.equalsIgnoreCase(name) && needOrgCheck) {
            boolean checkResult = ItpTaxOrgCommonBusiness.check(this.getView(), String.valueOf(orgId), "itp",
                    TaxAppEnum.getEnumInstanceByAppid("itp").getCategoryCode());

            // A true result from the check rejects the organisation. The old value is then written
            // back and shown, and nothing else runs for this change.
            if (!checkResult) {
                // The organisation is accepted, and its id is kept in the page cache under
                // "orgid".
                getPageCache().put(ORGID_KEY, orgId.toString());
                getPageCache().put("isChange", "false");
            } else {
                this.getModel().getDataEntity().set(ORG_SEL, changeData[0].getOldValue());
                this.getView().updateView(ORG_SEL);
                return;
            }
        } else {
            if ("skssqq".equals(name) || "skssqz".equals(name)) {
                isAdjustDate = false;
            } else if ("isadjustperiod".equals(name)) {
                // Turning on the adjust period shows adjustperiod as required and sets it to "13".
                // Both dates are set to the last day of the previous calendar year: during 2024,
                // skssqq = skssqz = 2023-12-31.
                if (isadjustperiod) {
                    this.getView().setVisible(true, "adjustperiod");
                    ((FieldEdit) this.getControl("adjustperiod")).setMustInput(true);
                    this.getModel().getDataEntity().set("adjustperiod", "13");
                    this.getView().updateView("adjustperiod");
                    Date lastDateOfYear = DateUtils.getLastDateOfYear(DateUtils.addYear(new Date(), -1));
                    this.getModel().getDataEntity().set("skssqq", lastDateOfYear);
                    this.getModel().getDataEntity().set("skssqz", lastDateOfYear);
                } else {
                    // Turning it off hides adjustperiod and clears it and both dates. The
                    // required-field check waits until the org and dates test below, where the
                    // empty dates stop the load.
                    this.getView().setVisible(false, "adjustperiod");
                    this.getModel().getDataEntity().set("adjustperiod", null);
                    this.getView().updateView("adjustperiod");
                    this.getModel().getDataEntity().set("skssqq", null);
                    this.getModel().getDataEntity().set("skssqz", null);
                    ((FieldEdit) this.getControl("adjustperiod")).setMustInput(false);

                }
            } else if ("adjustperiod".equals(name)) {
                // Picking another adjust period moves both dates back to 31 December of the
                // previous year, whatever they were before.
                Date lastDateOfYear = DateUtils.getLastDateOfYear(DateUtils.addYear(new Date(), -1));
                this.getModel().getDataEntity().set("skssqq", lastDateOfYear);
                this.getModel().getDataEntity().set("skssqz", lastDateOfYear);
            }
        }
        this.getView().updateView("skssqq");
        this.getView().updateView("skssqz");
        // Without an organisation, nothing can be loaded. Every watched change made before an
        // organisation is chosen shows this error.
        if (0L == orgId) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请先选择税务组织。", "ItpDeclarationEditMultiNewPlugin_8", "taxc-itp", new Object[0]));
            return;
        }
         // The report loads only when taxationsys, both dates and zt_type are all set. Until then
         // the method ends silently.
         if (0L == taxationsysId || ObjectUtils.isEmpty(this.getModel().getDataEntity().getDate("skssqq")) || ObjectUtils.isEmpty(this.getModel().getDataEntity().getDate("skssqz")) ||
                 ObjectUtils.isEmpty(ztType)) {
            return;
        }

        if (!isadjustperiod) {
            // Uses the dates captured before this method changed them. The error message comes
            // from isBaseJtPlanSetJtDate, and no number or data is produced.
            if (isAdjustDate && !this.isBaseJtPlanSetJtDate(orgId, taxationsysId, 3L, ztType, skssqq, skssqz)) {
                return;
            }
        } else {
            String adjustperiod = this.getModel().getDataEntity().getString("adjustperiod");
            if (ObjectUtils.isEmpty(adjustperiod)) {
                return;
            }
            // The "false" marker is present only between the put below and its removal. If the two
            // sets lead back into this method, that nested call stops here instead of snapping the
            // dates again.
            if (!ObjectUtils.isEmpty(getPageCache().get("isPeriodChange")) && "false".equals(getPageCache().get("isPeriodChange"))) {
                return;
            }
            // Snaps both dates to the last day of skssqq's year. For example, skssqq 2023-06-01
            // gives skssqq = skssqz = 2023-12-31.
            Date lastDateOfYear = DateUtils.getLastDateOfYear(this.getModel().getDataEntity().getDate("skssqq"));
            getPageCache().put("isPeriodChange", "false");
            this.getModel().getDataEntity().set("skssqq", lastDateOfYear);
            this.getModel().getDataEntity().set("skssqz", lastDateOfYear);
            getPageCache().put("isPeriodChange", null);
        }
        this.getView().updateView(ORG_SEL);
        this.getView().updateView("taxationsys");
        this.getView().updateView("skssqq");
        this.getView().updateView("skssqz");

        skssqq = this.getModel().getDataEntity().getDate("skssqq");
        skssqz = this.getModel().getDataEntity().getDate("skssqz");
        // The dates are read again because the branches above may have replaced them. The bill
        // number is built before loadData, and isNeedRefresh also stores papers_status for the
        // loaded draft.
        if (!ObjectUtils.isEmpty(skssqq) && !ObjectUtils.isEmpty(skssqz)) {
            this.getBillNumber(DateUtils.format(skssqq), DateUtils.format(skssqz));
            // 数据加载
            this.getUnifiedDeclareReportEditHelper().loadData(orgId, skssqq, skssqz, true, this.isNeedRefresh());
        }
    }

    /**
     * Every operation first runs the licence check for the selected organisation. With no
     * organisation id, the licence check and the recalc guard are both skipped.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        long orgId = this.getModel().getDataEntity().getLong("org.id");
        if (ObjectUtils.isEmpty(orgId)) {
            return;
        }
        ItpLicenseCheckBusiness.orgLicenseCheck(orgId);
        beforeDoOperationLicensed(args);
    }

    /**
     * The part of beforeDoOperation that runs once the organisation's licence is confirmed.
     */
    private void beforeDoOperationLicensed(BeforeDoOperationEventArgs args) {
        // Only the "recalc" Donothing operation is guarded. Once the draft's comparison table is
        // calibrated ("yes"), resetting the report is cancelled, so the calibrated figures stay in
        // place.
        if (args.getSource() instanceof Donothing) {
            Donothing source = (Donothing) args.getSource();
            String operateKey = source.getOperateKey();
            if (RECALC_KEY.equalsIgnoreCase(operateKey)) {
                if (isDraftMatchAdjusted("yes")) {
                    this.getView().showErrorNotification(ResManager.loadKDString("已校准的数据不允许重置报表。", "ItpDeclarationEditMultiNewPlugin_15", "taxc-itp", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }


    /**
     * 判断当前组织是否有可用的计提方案
     *
     * @param orgId
     * @param taxationsysId
     * @param taxtype
     * @param zt_type
     * @param skssqq
     * @param skssqz
     * @return
     */
    public boolean isBaseJtPlanSetJtDate(Long orgId, Long taxationsysId, Long taxtype, String zt_type, Date skssqq, Date skssqz) {
        // Checks only that some plan period exists for these values, unlike checkJtplanAndDate,
        // which also checks that the dates fit the period. An empty period shows the no-plan error
        // and returns false.
        String provisionPeriod = ItpJtPlanBussiness.getProvisionPeriod(orgId, taxationsysId, taxtype, zt_type, skssqq, skssqz);
        if (ObjectUtils.isEmpty(provisionPeriod)){
            this.getView().showErrorNotification(ResManager.loadKDString("当前组织无可用计提方案。", "ItpDeclarationEditMultiNewPlugin_22", "taxc-itp", new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * 获取编码
     *
     * @param sksqq
     * @param sksqz
     */
    private void getBillNumber(String sksqq, String sksqz) {
        // 生成编码
        String cnumber = ItpDraftEncodingBussiness.createBillNumber(MultiTableEnum.TSD001.getDeclareMainTable(), this.getModel().getDataEntity().getString("org.id"),
                this.getTemplateType(),  sksqq, sksqz, this.getUnifiedDeclareReportEditHelper().getDeclareMainQueryParams());
        // The number comes from ItpDraftEncodingBussiness using the template type, the
        // organisation, the formatted dates and the declare-main query params. The same header
        // values therefore always give the same number.
        this.getModel().getDataEntity().set("number", cnumber);
        this.getView().updateView("number");
        // Clears the dirty flag so that setting the generated number alone does not count as an
        // unsaved user edit.
        this.getModel().setDataChanged(false);
    }

    /**
     * 判断是否需要重新生成
     *
     * @return
     */
    private boolean isNeedRefresh() {
        // Looks for a saved draft for this org, dates and declare-main params. If none exists,
        // papers_status is cached as "A" and true asks loadData to regenerate. If one exists, its
        // billstatus is cached and the stored draft is loaded.
        DynamicObject dynamicObject = ItpDraftBussiness.queryDraftInfo(this.getModel().getDataEntity().getLong("org.id"), this.getModel().getDataEntity().getDate("skssqq"),
                this.getModel().getDataEntity().getDate("skssqz"), this.getUnifiedDeclareReportEditHelper().getDeclareMainQueryParams());
        if (dynamicObject == null) {
            this.getView().getPageCache().put("papers_status", "A");
            return Boolean.TRUE;
        }
        this.getView().getPageCache().put("papers_status", dynamicObject.getString("billstatus"));
        return Boolean.FALSE;
    }

    /**
     * 判断是否可以打开页面
     *
     * @return 返回值
     */
    public boolean beforeOpenDeclarePage() {
        // Decides whether the declaration page may open. A missing organisation or date returns
        // false without any message, and the licence check runs before the other checks.
        Long orgId = this.getModel().getDataEntity().getLong("org.id");
        long taxationsysId = this.getModel().getDataEntity().getLong("taxationsys.id");
        String ztType = this.getModel().getDataEntity().getString("zt_type");
        boolean isadjustperiod = this.getModel().getDataEntity().getBoolean("isadjustperiod");
        Date skssqq = this.getModel().getDataEntity().getDate("skssqq");
        Date skssqz = this.getModel().getDataEntity().getDate("skssqz");
        if (ObjectUtils.isEmpty(orgId) || ObjectUtils.isEmpty(skssqq) || ObjectUtils.isEmpty(skssqz)) {
            return Boolean.FALSE;
        }
        ItpLicenseCheckBusiness.orgLicenseCheck(orgId);
        return beforeOpenDeclarePageLicensed(orgId, taxationsysId, ztType, isadjustperiod, skssqq, skssqz);
    }

    /**
     * The part of beforeOpenDeclarePage that runs once the organisation's licence is confirmed.
     */
    private boolean beforeOpenDeclarePageLicensed(Long orgId, long taxationsysId, String ztType, boolean isadjustperiod, Date skssqq, Date skssqz) {
        // A null tax-loss year count from ItpTaxLossDraftBussiness means there are no valid
        // tax-loss settings for this taxationsys and end date, so the page does not open.
        Integer taxlossyear = ItpTaxLossDraftBussiness.calculate(orgId, taxationsysId, skssqz);
        if (ObjectUtils.isEmpty(taxlossyear)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("当前税务组织未维护税亏设置或不在有效期内，请维护后再编制。", "ItpDeclarationEditMultiNewPlugin_31", "taxc-itp", new Object[0]));

            return Boolean.FALSE;
        }
        // An existing draft always opens. Its remarks are restored into the comment field and the
        // page cache, and the date and overlap checks are skipped because they applied when it was
        // first saved.
        DynamicObject isexistobj = ItpDraftBussiness.queryDraftInfo(orgId, skssqq, skssqz, this.getUnifiedDeclareReportEditHelper().getDeclareMainQueryParams());
        if (isexistobj != null) {
            this.getModel().setValue("comment", isexistobj.getString("remarks"));
            this.getPageCache().put("comment",  isexistobj.getString("remarks"));
            return Boolean.TRUE;
        }
        // For a new regular draft, the dates must have the right shape and fit the plan period,
        // and the period must not overlap another draft. Adjust-period drafts skip both checks.
        if (!isadjustperiod) {
            boolean checkDate = this.checkDate(skssqq, skssqz);
            if (!checkDate) {
                return checkDate;
            }
            boolean ischeckresult = isAnIntersection(orgId, taxationsysId, skssqq, skssqz, ztType, isadjustperiod);
            if (!ischeckresult) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("计提底稿的计提期间不允许存在交集。", "ItpDeclarationEditMultiNewPlugin_9", "taxc-itp", new Object[0])));
                return ischeckresult;
            }
        }
        // A new draft starts with an empty comment, both on the model and in the page cache.
        this.getModel().setValue("comment", "");
        this.getPageCache().put("comment", "");

        return Boolean.TRUE;
    }

    /**
     * Checks the dates in order and stops at the first failure, with its own tip. Start 2024-01-15
     * fails the first-day test. 2023-11-01 to 2024-01-31 passes the month tests but fails the
     * same-year test. 2024-01-01 to 2024-03-31 goes on to the plan-period test in
     * checkJtplanAndDate.
     */
    private boolean checkDate(Date startDate, Date endDate) {
        Date startDay = DateUtils.getFirstDateOfMonth(startDate);
        Date lastDay = DateUtils.getLastDateOfMonth(endDate);
        boolean ischeckresult = DateUtils.format(startDate).equals(DateUtils.format(startDay));
        if (!ischeckresult) {
            this.getView().showTipNotification(ResManager.loadKDString("起始日期必须为月份第一天。", "ItpDeclarationEditMultiNewPlugin_1", "taxc-itp", new Object[0]));
            return ischeckresult;
        }
        ischeckresult = DateUtils.format(endDate).equals(DateUtils.format(lastDay));
        if (!ischeckresult) {
            this.getView().showTipNotification(ResManager.loadKDString("截止日期必须为月份最后一天。", "ItpDeclarationEditMultiNewPlugin_2", "taxc-itp", new Object[0]));
            return ischeckresult;
        }
        ischeckresult = (DateUtils.getYearOfDate(endDate) - DateUtils.getYearOfDate(startDate)) == 0;
        if (!ischeckresult) {
            this.getView().showTipNotification(ResManager.loadKDString("计提区间不允许跨年。", "ItpDeclarationEditMultiNewPlugin_3", "taxc-itp", new Object[0]));
            return ischeckresult;
        }

        return checkJtplanAndDate(startDate, endDate);
    }

    /**
     * Runs after each button operation: recalc, calibrate (adjustncs), cancel calibration, view
     * table and edit.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String key = args.getOperateKey();
        super.afterDoOperation(args);
        switch (key) {
            case "recalc":
                // After a recalc, the current draft's stored pre-adjustment data is removed for
                // the report keys from ItpDraftAdjustBussiness.
                ItpDraftAdjustDataBussiness.deleteBeforeAdjustData(getDraftId(),
                        ItpDraftAdjustBussiness.getBeforeAdjustDataReportKeyList());
                break;
            case "adjustncs":
                if (beforeCilckCheck()) {
                    // Calibration is refused while a later draft of the same year exists, so the
                    // carried-over figures stay consistent.
                    if (checkIsexistAfterInterval()) {
                        this.getView().showErrorNotification(ResManager.loadKDString("本年后续期间已存在底稿，为保持连续期间数据继承一致，请先删除本年后续期间的底稿。",
                                "ItpDeclarationEditMultiNewPlugin_18", "taxc-itp", new Object[0]));
                        return;
                    }
                    // Looks up the audited comparison with adjust status "no" and status "C". A
                    // positive key with no record shows a not-found tip. A record whose first
                    // entry row is already "yes" blocks a second calibration.
                    Map.Entry<Integer, DynamicObject> tuple = this.getAllAuditedDeclareThanDraft("no", "C", this.getDraftId());
                    if (!ObjectUtils.isEmpty(tuple) && tuple.getKey() > 0 && null == tuple.getValue()) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("没有查询到符合条件的计提与申报比对表。", "ItpDeclarationEditMultiNewPlugin_17", "taxc-itp", new Object[0]));
                        return;
                    }

                    if (!ObjectUtils.isEmpty(tuple) && tuple.getKey() > 0 && null != tuple.getValue()) {
                        DynamicObject value = tuple.getValue();
                        DynamicObjectCollection entryEntities = value.getDynamicObjectCollection("entryentity");
                        // The calibrated flag is kept on the first entry row of the comparison
                        // table. A table with no entry rows is not calibrated yet.
                        if (!entryEntities.isEmpty() && "yes".equals(entryEntities.get(0).getString("isadjuest"))) {
                            this.getView().showTipNotification(ResManager.loadKDString("计提与申报比对表已完成校准，当前底稿无法再次校准。",
                                            "ItpDeclarationEditMultiNewPlugin_41", "taxc-itp", new Object[0]));
                            return;
                        }
                    }
                    // checkAdjustRta repeats the later-draft check and shows an error for a null
                    // record. A null tuple gives a null record here, so the unguarded
                    // tuple.getKey() below is reached only with a tuple.
                    if(checkAdjustRta(key, tuple != null ? tuple.getValue() : null)){
                        // When isDraftMatchAdjusted("no") is true, the user must confirm the
                        // overwrite first. A Yes in confirmCallBack re-invokes adjustncs with the
                        // flag set, so the second pass comes straight through this test.
                        if(!isConfirmOverwriteAdjust && isDraftMatchAdjusted("no")){
                            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRM_OVERWRITE_ADJUST,this);
                            String mainDesc = ResManager.loadKDString("当前计提底稿已校准年初数，再次校准将覆盖原有校准结果，是否继续？","ItpDeclarationEditMultiNewPlugin_40","taxc-itp",new Object[0]);
                            this.getView().showConfirm(mainDesc, MessageBoxOptions.OKCancel, ConfirmTypes.Save,confirmCallBacks);
                            return;
                        }
                        // Clears the one-shot overwrite flag at once, so the next calibration asks
                        // again.
                        isConfirmOverwriteAdjust = Boolean.FALSE;
                        // A key above 1 shows one more confirm whose callback id is "adjustncs".
                        // confirmCallBack then calls adjustRta, so the break here ends this pass
                        // without calibrating.
                        if (tuple.getKey() > 1) {
                            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(key, this);
                            String mainDesc = ResManager.loadKDString("审定比对和汇缴比对的计提与申报比对表均未校准过年初数，当前由汇缴比对类型比对表进行校准，点确定后正常执行校准操作。",
                                    "ItpDeclarationEditMultiNewPlugin_33", "taxc-itp", new Object[0]);
                            this.getView().showConfirm(mainDesc, MessageBoxOptions.OKCancel, ConfirmTypes.Save,
                                    confirmCallBacks);
                            break;
                        }
                        String tip = ResManager.loadKDString("重新校准RTA", "ItpDeclarationEditMultiNewPlugin_43",
                                "taxc-itp", new Object[0]);
                        // The cause text passed to the data change is the localised "re-calibrate"
                        // tip when an overwrite was confirmed, and plain "RTA" otherwise.
                        String isOverwriteConfirm = this.getView().getPageCache().get("isOverwriteConfirm");
                        String msg = "true".equals(isOverwriteConfirm) ? tip : "RTA";
                        this.adjustRta(msg);
                    }
                }
                break;
            // Cancelling looks up the comparison regardless of adjust status (""). checkAdjustRta
            // may set the isAdjustRta marker that cancelAdjustRta needs before it does anything.
            case "canceladjust":
                if (beforeCilckCheck()) {
                    Map.Entry<Integer, DynamicObject> tuple = this.getAllAuditedDeclareThanDraft("", "C", this.getDraftId());
                    if(checkAdjustRta(key, tuple != null ?  tuple.getValue():null)){
                        this.cancelAdjustRta();
                    }
                }
                break;
            case "viewtable":
                this.viewAdjustRta();
                break;
            // Entering edit mode clears every calibration and recalc marker left from earlier
            // actions, then shows and enables both calibration buttons that afterCreateNewData
            // disabled.
            case "edit":
                getPageCache().put("isCancelAdjustRta", null);
                getPageCache().put("isAdjustRta", null);
                getPageCache().put(RECALC_KEY, null);
                this.getView().setVisible(true, "adjustncs");
                this.getView().setVisible(true, "canceladjust");
                this.getView().setEnable(true, "adjustncs");
                this.getView().setEnable(true, "canceladjust");
                break;
            default:
                break;
        }
    }

    /**
     * Handles the confirms opened by this plugin, using the callback id to tell them apart.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        // A Yes to the "recalc" confirm sets the recalc marker to "true" and drops the calibration
        // markers. reloadPageAndRecoverCache then reloads with the recalc event instead of
        // adjustncs.
        if ("recalc".equals(callBackId)) {
            if (e.getResult() == MessageBoxResult.Yes) {
                getPageCache().put("isCancelAdjustRta", null);
                getPageCache().put("isAdjustRta", null);
                getPageCache().put(RECALC_KEY, "true");
            }
        } else if ("adjustncs".equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            String tip = ResManager.loadKDString("重新校准RTA", "ItpDeclarationEditMultiNewPlugin_43",
                    "taxc-itp", new Object[0]);
            String isOverwriteConfirm = this.getView().getPageCache().get("isOverwriteConfirm");
            String msg = "true".equals(isOverwriteConfirm) ? tip : "RTA";
            this.adjustRta(msg);
        } else if (CONFIRM_OVERWRITE_ADJUST.equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            getView().getPageCache().put("isOverwriteConfirm", "true");
            isConfirmOverwriteAdjust = Boolean.TRUE;
            getView().invokeOperation("adjustncs");
        } else if (CONFIRM_OVERWRITE_ADJUST.equals(callBackId)) {
            isConfirmOverwriteAdjust = Boolean.FALSE;
        }
    }

    /**
     * Resolves the current draft's id from the template type, both dates and the org-scoped
     * declare-main filter. doAfterSuccessSave treats -1 as "no draft".
     */
    private long getDraftId() {
        return ItpDraftBussiness.getDraftId(this.getTemplateType(), this.getModel().getDataEntity().getDate("skssqq"),
                this.getModel().getDataEntity().getDate("skssqz"), getUniversalQfilter());
    }

    /**
     * The helper's declare-main params narrowed to the selected organisation. This is the common
     * base for the draft id and later-period lookups.
     */
    private QFilter getUniversalQfilter() {
        QFilter qFilter = this.getUnifiedDeclareReportEditHelper().getDeclareMainQueryParams();
        return qFilter
                .and(ORG_SEL, "=", this.getView().getModel().getDataEntity().getLong("org.id"));
    }

    /**
     * Returns only the comparison record from ItpDraftBussiness, or null when no entry comes back.
     * It always uses the current draft id, not the draftId argument.
     */
    private DynamicObject getAuditedDeclareThanDraft(String adjustStatus, String status, Long draftId) {
        Date skssqz = this.getModel().getDataEntity().getDate("skssqz");
        Long taxationsysId = this.getView().getModel().getDataEntity().getLong("taxationsys.id");
        String zt_type = this.getModel().getDataEntity().getString("zt_type");
        Long orgId = this.getView().getModel().getDataEntity().getLong("org.id");
        Map.Entry<Integer, DynamicObject> mapEntry =  ItpDraftBussiness.getAuditedDeclareThanDraft(this.getTemplateType(), skssqz, taxationsysId, orgId, zt_type, adjustStatus, status,
                this.getDraftId());
        if (ObjectUtils.isEmpty(mapEntry)) {
            return null;
        }
        return mapEntry.getValue();
    }


    /**
     * Returns the entry unchanged. Its Integer key is compared with 0 and 1 in afterDoOperation to
     * choose between the not-found tip, the extra confirm and a direct calibration.
     */
    private Map.Entry<Integer, DynamicObject> getAllAuditedDeclareThanDraft(String adjustStatus, String status, Long draftId) {
        Date skssqz = this.getModel().getDataEntity().getDate("skssqz");
        Long taxationsysId = this.getView().getModel().getDataEntity().getLong("taxationsys.id");
        String zt_type = this.getModel().getDataEntity().getString("zt_type");
        Long orgId = this.getView().getModel().getDataEntity().getLong("org.id");
        return ItpDraftBussiness.getAuditedDeclareThanDraft(this.getTemplateType(), skssqz, taxationsysId, orgId, zt_type, adjustStatus, status,
                this.getDraftId());
    }

    /**
     * Asks ItpDraftBussiness whether the comparison matched to this draft has the given adjust
     * status. beforeDoOperationLicensed asks with "yes" and the overwrite test with "no".
     */
    private boolean isDraftMatchAdjusted(String adjustStatus) {
        Date skssqz = this.getModel().getDataEntity().getDate("skssqz");
        Long taxationsysId = this.getView().getModel().getDataEntity().getLong("taxationsys.id");
        String zt_type = this.getModel().getDataEntity().getString("zt_type");
        Long orgId = this.getView().getModel().getDataEntity().getLong("org.id");
        return ItpDraftBussiness.isDraftMatchAdjusted(this.getTemplateType(), skssqz, taxationsysId, orgId, zt_type,
                this.getDraftId(), adjustStatus);
    }

    /**
     * 操作前验证
     *
     * @return
     */
    public boolean beforeCilckCheck() {
        // Requires organisation, taxationsys and both dates. A saved declare main whose billstatus
        // is not "A" blocks the operation, and a draft not yet saved is allowed.
        String org = this.getModel().getDataEntity().getString("org.id");
        long taxationsys = this.getModel().getDataEntity().getLong("taxationsys.id");
        Date skssqq = this.getModel().getDataEntity().getDate("skssqq");
        Date skssqz = this.getModel().getDataEntity().getDate("skssqz");
        if (ObjectUtils.isEmpty(org) || ObjectUtils.isEmpty(taxationsys) || ObjectUtils.isEmpty(skssqq) ||
                ObjectUtils.isEmpty(skssqz)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("申报表未生成或已被删除，请重新生成。", "ItpDeclarationEditMultiNewPlugin_35", "taxc-itp", new Object[0]));
            return false;
        }
        // 获取主表信息
        DynamicObject declare = getUnifiedDeclareReportEditHelper().getDeclareMain(org, DateUtils.format(skssqq), DateUtils.format(skssqz));
        if (declare != null) {
            String billstatus = declare.getString("billstatus");
            if (!"A".equalsIgnoreCase(billstatus)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("只有暂存状态的计提底稿可以取消校准。", "ItpDeclarationEditMultiNewPlugin_39", "taxc-itp", new Object[0]));
                return false;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * 校准RTA
     */
    private void adjustRta(String cause) {
        // Builds the calibration compare map, applies it to the report with the given cause and
        // reloads the child report. It then marks the page so the next save flags the comparison
        // as calibrated.
        Map<String, String> compareResultMap = this.createCompareResultMap("adjustncs");
        ItpMultiDeclareReportBussiness.changeDataBusiness(this.getView(), compareResultMap, cause);
        // Reloads before the markers are set, so the reload's recalc check sees the earlier state.
        this.reloadPageAndRecoverCache();
        // doAfterSuccessSave reads this marker to write "yes" and today's date onto the comparison
        // table. It does nothing unless a save succeeds.
        getPageCache().put("isAdjustRta", "true");
        getPageCache().put("isCancelAdjustRta", null);
        getPageCache().put("isOverwriteConfirm", null);
        String templateType = getTemplateType();
        String billno = this.getModel().getDataEntity().getString("number");
        String successMessage = ResManager.loadKDString("操作成功。", "ItpDeclarationEditMultiNewPlugin_42", "taxc-itp",
                new Object[0]);
        OperatorDialogUtils.operateDialog(templateType,
                "itp_papers_edit",
                ResManager.loadKDString("校准年初数", "ItpDeclarationEditMultiNewPlugin_44", "taxc-itp", new Object[0]),
                successMessage,
                billno);
        this.getView().showSuccessNotification(successMessage);
    }

    /**
     * 取消校准RTA
     */
    private void cancelAdjustRta() {
        // Without a pending calibration marker nothing is undone. The marker comes from adjustRta
        // or from checkAdjustRta on a comparison that has entry rows.
        if(getPageCache().get("isAdjustRta") == null){
            return;
        }
        getPageCache().put("isAdjustRta", null);
        getPageCache().put("isCancelAdjustRta", "true");
        Map<String, String> compareResultMap = this.createCompareResultMap("canceladjust");

        DynamicObject auditedDeclareThanDraft = getAuditedDeclareThanDraft("", "C", this.getDraftId());
        // The cancel cause is "取消RTA" only when the comparison table has entry rows. Otherwise an
        // empty cause is passed.
        String cause = "";
        if (!ObjectUtils.isEmpty(auditedDeclareThanDraft) && !ObjectUtils
                .isEmpty(auditedDeclareThanDraft.getDynamicObjectCollection("entryentity"))) {
            cause = ResManager.loadKDString("取消RTA", "ItpDeclarationEditMultiNewPlugin_16", "taxc-itp", new Object[0]);
        }
        ItpMultiDeclareReportBussiness.changeDataBusiness(this.getView(), compareResultMap, cause);
        // As in adjustRta, the child report is reloaded with its edit caches kept.
        // isCancelAdjustRta then makes the next save write "no" and draft id 0.
        this.reloadPageAndRecoverCache();
        String templateType = getTemplateType();
        String billno = this.getModel().getDataEntity().getString("number");
        String successMessage = ResManager.loadKDString("操作成功。", "ItpDeclarationEditMultiNewPlugin_42", "taxc-itp",
                new Object[0]);
        OperatorDialogUtils.operateDialog(templateType,
                "itp_papers_edit",
                ResManager.loadKDString("取消校准", "ItpDeclarationEditMultiNewPlugin_45", "taxc-itp",
                        new Object[0]),
                successMessage,
                billno);
        this.getView().showSuccessNotification(successMessage);
    }

    /**
     * 查看
     */
    private void viewAdjustRta() {
        // 是否报表生成
        long org = this.getModel().getDataEntity().getLong("org.id");
        // Opens the comparison tables of the year before this draft. For skssqz 2024-12-31,
        // yearDate is 2023-12-31.
        long taxationsys = this.getModel().getDataEntity().getLong("taxationsys.id");
        Date skssqq = this.getModel().getDataEntity().getDate("skssqq");
        Date skssqz = this.getModel().getDataEntity().getDate("skssqz");
        if (ObjectUtils.isEmpty(org) || ObjectUtils.isEmpty(taxationsys) || ObjectUtils.isEmpty(skssqq) ||
                ObjectUtils.isEmpty(skssqz)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("申报表未生成或已被删除，请重新生成。", "ItpDeclarationEditMultiNewPlugin_35", "taxc-itp", new Object[0]));
            return;
        }
        Date yearDate = DateUtils.addYear(this.getModel().getDataEntity().getDate("skssqz"), -1);
        // The "sdsjt_bd" template reads "jtysbbd_bd" comparisons, and every other template reads
        // "jtysbbd_jt". Only status "C" records with adjust status "yes" are fetched.
        String template = "sdsjt_bd".equals(this.getTemplateType()) ? "jtysbbd_bd" : "jtysbbd_jt";
        DynamicObject[] dataCollection = ProvisionDeclarationComparisonBusiness.getData(this.getView().getModel()
                .getDataEntity().getLong("taxationsys.id"), this.getModel().getDataEntity().getLong("org.id"),
                this.getModel().getDataEntity().getString("zt_type"), yearDate, template, "C", "yes");
        // With several matches, a list opens filtered by the first record's taxsystem, account set
        // type, organisation, billstatus and dates. With exactly one match, that record opens
        // directly. With none, the not-found error is shown.
        if (dataCollection.length > 1) {
            DynamicObject dynamicObject = Arrays.stream(dataCollection).findFirst().orElse(null);
            ListShowParameter param = new ListShowParameter();
            param.setFormId("bos_list");
            param.setBillFormId("itp_accrualdec_than_list");
            Map<String, Object> customParams = new HashMap<>(5);
            customParams.put("taxsystem", dynamicObject.getLong("taxsystem.id"));
            customParams.put("accountsettype", dynamicObject.getString("accountsettype"));
            customParams.put("org", dynamicObject.getLong("org.id"));
            customParams.put(ORGID_KEY, dynamicObject.getLong("org.id"));
            customParams.put("billstatus", dynamicObject.getString("billstatus"));
            customParams.put("skssqq", dynamicObject.getDate("skssqq"));
            customParams.put("skssqz", dynamicObject.getDate("skssqz"));
            param.setCustomParams(customParams);
            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(param);
        }
        else if(dataCollection.length == 1){
            // A single match opens through JTYSBBD_JT's parameters even when the template above
            // chose "jtysbbd_bd".
            DynamicObject auditedDeclareThanDraft = Arrays.stream(dataCollection).findFirst().orElse(null);
            FormShowParameter formShowParameter = ProvisionHyperlinkParamsEnum.JTYSBBD_JT.createFormShowParameter(auditedDeclareThanDraft);
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.setCaption(ResManager.loadKDString("计提与申报比对", "ItpDeclarationEditMultiNewPlugin_20", "taxc-itp", new Object[0]));
            this.getView().showForm(formShowParameter);

        }
        else {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("没有查询到符合条件的计提与申报比对表。", "ItpDeclarationEditMultiNewPlugin_17", "taxc-itp", new Object[0]));
        }
    }

    /**
     * 创建比对结果
     */
    private Map<String, String> createCompareResultMap(String operationType) {
        // Gathers this draft's header values, the child and page caches, the cache key and the
        // draft id into a QueryBussinessVo. ItpDraftAdjustBussiness.adjust then fills the map for
        // the given operation type.
        Map<String, String> result = new HashMap<>(2);
        ItpDraftAdjustBussiness adjustBussiness = new ItpDraftAdjustBussiness();
        QueryBussinessVo vo = new QueryBussinessVo();
        vo.setTemplatetype(this.getTemplateType());
        vo.setOrgId(this.getModel().getDataEntity().getLong("org.id"));
        vo.setSkssqq(this.getModel().getDataEntity().getDate("skssqq"));
        vo.setSkssqz(this.getModel().getDataEntity().getDate("skssqz"));
        vo.setTaxsystem(this.getModel().getDataEntity().getLong("taxationsys.id"));
        vo.setAccounttype(this.getModel().getDataEntity().getString("zt_type"));
        vo.setChildrenPagecache(getUnifiedDeclareReportEditHelper().getChildPageCache());
        vo.setiPageCache(getPageCache());
        vo.setTemplatetype(getTemplateType());
        vo.setCacheKey(getCacheKey());
        vo.setDraftId(getDraftId());
        adjustBussiness.adjust(result, vo, operationType);
        return result;
    }

    /**
     * 判断是否可以校准RTA
     */
    private boolean checkAdjustRta(String key, DynamicObject dynamicObject) {
        // Shared gate for calibrating and cancelling. A later draft in the same year or a missing
        // comparison shows an error and returns false. Every other case returns true.
        if (checkIsexistAfterInterval()) {
            this.getView().showErrorNotification(ResManager.loadKDString("本年后续期间已存在底稿，为保持连续期间数据继承一致，请先删除本年后续期间的底稿。",
                    "ItpDeclarationEditMultiNewPlugin_18", "taxc-itp", new Object[0]));
            return false;
        }
        if (dynamicObject == null) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("没有查询到符合条件的计提与申报比对表。", "ItpDeclarationEditMultiNewPlugin_17", "taxc-itp", new Object[0]));
            return false;
        }
        // When cancelling a comparison that has entry rows and no cancel is pending, isAdjustRta
        // is restored so cancelAdjustRta goes ahead.
        if ("canceladjust".equals(key) && !ObjectUtils.isEmpty(dynamicObject.getDynamicObjectCollection("entryentity"))) {
            if (getPageCache().get("isCancelAdjustRta") == null) {
                getPageCache().put("isAdjustRta", "true");
            }
            return true;
        }
        return true;
    }

    /**
     * 本年内是否存在计提期间在当前底稿之后的其他底稿。
     */
    private boolean checkIsexistAfterInterval() {
        Date skssqz = this.getModel().getDataEntity().getDate("skssqz");
        Date skssqq = this.getModel().getDataEntity().getDate("skssqq");
        // When skssqq is the last day of its year, as for an adjust-period draft, no later draft
        // in that year can exist, so the query is skipped.
        if (!ObjectUtils.isEmpty(skssqq) && skssqq.getTime() == DateUtils.getLastDateOfYear(skssqq).getTime()) {
            return false;
        }
        // Looks for drafts of the same organisation and template starting between skssqz and the
        // first day of the next year. For skssqz 2024-03-31, any draft starting from 2024-03-31 up
        // to before 2025-01-01 counts.
        Date firstDateOfLastYear = DateUtils.getFirstDateOfYear(DateUtils.addYear(skssqz, 1));
        QFilter qFilter = getUniversalQfilter().and("skssqq", ">=", skssqz).and("skssqq", "<", firstDateOfLastYear);
        qFilter.and("templatetype", "=", this.getTemplateType());

        return QueryServiceHelper.exists(MultiTableEnum.TSD001.getDeclareMainTable(), new QFilter[]{qFilter});
    }

    /**
     * 刷新界面并恢复缓存
     */
    private void reloadPageAndRecoverCache(){
        // The four edit caches of the child report are copied before operationSbb reloads it, then
        // written back. Without this, unsaved cell edits, remarks and display data would be lost
        // on reload.
        IPageCache childPagecache = getUnifiedDeclareReportEditHelper().getChildPageCache();
        Map<String,String> updateMap = TreeUtils.getCache(childPagecache, "updata_cellid", Map.class);
        Map<String,String> newData = TreeUtils.getCache(childPagecache, "updata_cellid_save", Map.class);
        Map<String,String> remarkMap = TreeUtils.getCache(childPagecache, "remark_data", Map.class);
        Map<String,String> showAllMap = TreeUtils.getCache(childPagecache, "showData", Map.class);

        // The reload event is "adjustncs" unless a confirmed recalc left the recalc marker at
        // "true".
        String customEvent = "adjustncs";
        if( getPageCache().get(RECALC_KEY) != null && "true".equals(getPageCache().get(RECALC_KEY))){
            customEvent = RECALC_KEY;
        }
        this.getUnifiedDeclareReportEditHelper().operationSbb("edit", Boolean.FALSE, customEvent);
        // The child cache is fetched again after the reload before the saved maps are put back.
        childPagecache = this.getUnifiedDeclareReportEditHelper().getChildPageCache();
        TreeUtils.putCache(childPagecache, "updata_cellid", updateMap);
        TreeUtils.putCache(childPagecache, "updata_cellid_save", newData);
        TreeUtils.putCache(childPagecache, "remark_data", remarkMap);
        TreeUtils.putCache(childPagecache, "showData", showAllMap);
    }


    /**
     * Joins orgId, the formatted dates, taxationsysId and zt_type with no separators and adds
     * "_declareData". A null Long is written as "null" by string concatenation.
     */
    private String getCacheKey() {
        Long orgId = this.getModel().getDataEntity().getLong("org.id");
        Date skssqq = this.getModel().getDataEntity().getDate("skssqq");
        Date skssqz = this.getModel().getDataEntity().getDate("skssqz");
        Long taxationsysId = this.getModel().getDataEntity().getLong("taxationsys.id");
        String zt = this.getModel().getDataEntity().getString("zt_type");
        return orgId + DateUtils.format(skssqq) + DateUtils.format(skssqz) + taxationsysId + zt + "_declareData";
    }

    /**
     * 获取报表事件服务
     *
     * @return
     */
    public UnifiedDeclareReportEditService getUnifiedDeclareReportEditService() {
        return UnifiedDeclareReportEditFactory.getInstance(this.getView());
    }

    /**
     * 获取报表事件功能方法类
     *
     * @return
     */
    public UnifiedDeclareReportEditHelper getUnifiedDeclareReportEditHelper() {
        // Builds a new helper around the current view on every call, so nothing is held on this
        // plugin between calls.
        return new UnifiedDeclareReportEditHelper(this.getView());
    }

    /**
     * 获取模版类型
     *
     * @return
     */
    public String getTemplateType() {
        // The template type comes from the report-edit service for this view. It separates drafts
        // in every lookup that filters on templatetype.
        return this.getUnifiedDeclareReportEditService().getTemplateType();
    }

    /**
     * 单据保存前校验
     *
     * @return
     */
    @Override
    public boolean beforeSave() {
        // A comment longer than 2000 characters blocks the save, and no message is shown here.
        String comment = this.getModel().getDataEntity().getString("comment");
        if (comment != null && comment.length() > 2000) {
            return Boolean.FALSE;
        }
        String number = this.getModel().getDataEntity().getString("number");
        Long orgId = this.getView().getModel().getDataEntity().getLong("org.id");
        // The organisation must be among those the user is permitted for the given permission
        // item. If not, the save is refused without a message.
        List<Long> allPermOrgs = ItpTaxOrgCommonBusiness.getAllPermOrgs(this.getView(), "4715a0df000000ac");
        if(!allPermOrgs.contains(orgId)){
            // 如果不包含，则组织存在权限问题
            return Boolean.FALSE;
        }
        Long taxsystem = this.getModel().getDataEntity().getLong("taxationsys.id");
        Date skssq = (Date) this.getModel().getValue("skssqq");
        Date skssz = (Date) this.getModel().getValue("skssqz");
        String zt = this.getModel().getDataEntity().getString("zt_type");
        boolean isadjustperiod = this.getModel().getDataEntity().getBoolean("isadjustperiod");
        // Regular drafts must fit the organisation's plan period. Adjust-period drafts skip this
        // check.
        if (!isadjustperiod) {
            boolean isCheck = this.checkJtplanAndDate(skssq, skssz);
            if (!isCheck) {
                return Boolean.FALSE;
            }
        }
        String templateType = this.getTemplateType();
        // Looks for a saved draft with the same organisation, exact dates, account set type and
        // template.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(MultiTableEnum.TSD001.getDeclareMainTable(), "id,org,number,skssqq,skssqz,taxsystem,accountsettype",
           new QFilter[]{(new QFilter(ORG_SEL, "=", orgId)).and("skssqq", "=", skssq)
                .and("skssqz", "=", skssz).and("accountsettype", "=", zt)
                .and("templatetype", "=", templateType)});
        // A draft of the same organisation and period under another taxsystem blocks the save, so
        // each period keeps one tax system.
        if ((obj != null) && taxsystem.longValue() != obj.getLong("taxsystem.id")) {
            this.getView().showErrorNotification(ResManager.loadKDString("同一个组织同一计提期间下只能有一个税收制度。",
                    "ItpDeclarationEditMultiNewPlugin_34", "taxc-itp", new Object[0]));
            return Boolean.FALSE;
        }

        // A record whose billno equals the current number means the draft is already saved. Only a
        // draft not yet saved gets the overlap check.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(MultiTableEnum.TSD001.getDeclareMainTable(),
                "id,org,number,skssqq,skssqz,taxsystem,accountsettype",
                new QFilter[]{(new QFilter("billno", "=", number))});
        if (dynamicObject == null) {
            boolean intersection = isAnIntersection(orgId, taxsystem, skssq, skssz, zt, isadjustperiod);
            if (!intersection) {
                this.getView().showTipNotification(ResManager.loadKDString("计提底稿的计提期间不允许存在交集。", "ItpDeclarationEditMultiNewPlugin_9", "taxc-itp", new Object[0]));
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Both the save path and checkDate end here. A null plan period returns false with the no-plan
     * error. Otherwise the dates must fit the period as judged by DateUtils.validDateRange, and a
     * mismatch names the period unit from cycleMap.
     */
    private boolean checkJtplanAndDate(Date startDate, Date endDate) {
        boolean ischeckresult = true;
        Long orgId = this.getModel().getDataEntity().getLong("org.id");
        Long taxationsysId = this.getModel().getDataEntity().getLong("taxationsys.id");
        String zt = this.getModel().getDataEntity().getString("zt_type");
        String provisionPeriod = ItpJtPlanBussiness.getProvisionPeriod(orgId, taxationsysId, 3L, zt, startDate, endDate);
        if(provisionPeriod != null) {
            ischeckresult = DateUtils.validDateRange(provisionPeriod, startDate, endDate);
            if (!ischeckresult) {
                this.getView().showErrorNotification(
                        String.format(ResManager.loadKDString("当前组织的计提周期为%s，请修改计提期间。", "ItpDeclarationEditMultiNewPlugin_4", "taxc-itp", new Object[0]), cycleMap.get(provisionPeriod)));
                return ischeckresult;
            }
        } else{
            this.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("当前组织无可用计提方案。", "ItpDeclarationEditMultiNewPlugin_22", "taxc-itp", new Object[0])));
            return !ischeckresult;
        }
        return ischeckresult;
    }

    /**
     * 计提期间存在交集检查
     *
     * @param orgId
     * @param taxsystemId
     * @param sksqq
     * @param sksqz
     * @param zt
     * @return Boolean.TRUE 为正常无交集，Boolean.FALSE 有交集。
     */
    private boolean isAnIntersection(Long orgId, Long taxsystemId, Date sksqq, Date sksqz, String zt, boolean isadjustperiod) {
        // Negates the business check, so true means the period overlaps no other draft of the same
        // org, taxsystem, zt_type and template.
        return !ItpDraftBussiness.isAnIntersection(MultiTableEnum.TSD001.getDeclareMainTable(), orgId, taxsystemId, sksqq, sksqz, zt, this.getTemplateType(), isadjustperiod);
    }

    /**
     * Runs after a successful save and persists the pending calibration result onto the comparison
     * table, then clears both markers either way.
     */
    @Override
    public void doAfterSuccessSave() {
        if (getPageCache().get("isAdjustRta") != null || getPageCache().get("isCancelAdjustRta") != null) {
            // A pending calibration writes "yes" with today's date. A pending cancel writes "no"
            // with a null date.
            String isadjuest = getPageCache().get("isAdjustRta") != null ? "yes" : "no";
            Date adjuestdate = getPageCache().get("isAdjustRta") != null ? new Date() : null;
            // Calibration looks for the comparison with adjust status "no". Cancelling accepts any
            // status ("").
            DynamicObject dyn = getAuditedDeclareThanDraft("yes".equals(isadjuest) ? "no" : "", "C", this.getDraftId());
            long draftId = getDraftId();
            // Nothing is written when no comparison is found or the draft id is -1, but the
            // markers are still cleared below.
            if (!ObjectUtils.isEmpty(dyn) && draftId != -1) {
                // A cancelled calibration stores draft id 0, so the comparison is no longer tied
                // to this draft.
                if ("no".equals(isadjuest)) {
                    draftId = 0L;
                }
                // The status lives on the first entry row. An existing row is updated in place,
                // and an empty table gets a new row with seq 1.
                if (!ObjectUtils.isEmpty(dyn) && !ObjectUtils.isEmpty(dyn.getDynamicObjectCollection("entryentity"))) {
                    dyn.getDynamicObjectCollection("entryentity").get(0).set("isadjuest", isadjuest);
                    dyn.getDynamicObjectCollection("entryentity").get(0).set("adjuestdate", adjuestdate);
                    dyn.getDynamicObjectCollection("entryentity").get(0).set("draftid", draftId);
                } else {
                    DynamicObjectCollection collection = dyn.getDynamicObjectCollection("entryentity");
                    DynamicObject dy = collection.addNew();
                    dy.set("seq", 1);
                    dy.set("isadjuest", isadjuest);
                    dy.set("adjuestdate", adjuestdate);
                    dy.set("draftid", draftId);
                    dyn.set("entryentity", collection);

                }
                // The comparison record is saved on its own, apart from the draft save that
                // triggered this method.
                SaveServiceHelper.save(new DynamicObject[]{dyn});
            }
            getPageCache().put("isAdjustRta", null);
            getPageCache().put("isCancelAdjustRta", null);
        }
    }
}
