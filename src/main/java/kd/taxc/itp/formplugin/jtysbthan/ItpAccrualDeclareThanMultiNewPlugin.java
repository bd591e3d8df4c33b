/*
 * Drives the accrual-versus-declaration comparison bill form. The org and tax-system pickers are
 * narrowed before they open. Edits to org, tax system, comparison type, period or account set type
 * then flow through propertyChanged: it validates the org, forces the period end to the year end,
 * picks a default comparison type, regenerates the bill number and reloads the report through the
 * unified declare report helper. An "unaudit" is cancelled once for a confirmation; the reply sets
 * isConfirmUnaudit and reinvokes it, and success resets calibration flags on the stored list bill.
 * beforeSave blocks duplicates and overlaps, and every header value is read from the model's data
 * entity.
 */
package kd.taxc.itp.formplugin.jtysbthan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.UnifiedDeclareReportEditFactory;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.service.UnifiedDeclareReportEditService;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.formplugin.taxdeclare.helper.UnifiedDeclareReportEditAdapter;
import kd.taxc.bdtaxr.formplugin.taxdeclare.helper.UnifiedDeclareReportEditHelper;
import kd.taxc.itp.business.jtsbthan.ItpJtThanDraftBussiness;
import kd.taxc.itp.business.jtsbthan.ItpJtThanEncodingBussiness;
import kd.taxc.itp.business.license.ItpLicenseCheckBusiness;
import kd.taxc.itp.business.systemParameter.ItpSystemParameterBussiness;
import kd.taxc.itp.business.taxationsys.ItpTaxationsysCommonBusiness;
import kd.taxc.itp.business.taxorg.ItpTaxOrgCommonBusiness;

/**
 * 计提与申报比对
 */
public class ItpAccrualDeclareThanMultiNewPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, UnifiedDeclareReportEditAdapter {
    /**
     * Key of the org field, reused when refreshing that field's view.
     */
    protected final static String ORG_SEL = "org";
	/**
	 * Raw list of the only field names propertyChanged reacts to; changes to any other field
	 * return at once.
	 */
	private final static List containsPropertychangeFields = Arrays.asList(
			"org", "taxationsys", "comparisontype", "skssqq", "skssqz", "zt_type");

    /** 二次确认--【反审核】按钮 */
    private static final String CONFIRM_UNAUDIT_KEY = "confirmUnaudit";

    /**
     * Becomes true only when the user answers Yes to the unaudit confirmation, so the reinvoked
     * unaudit skips the calibration prompt; only a non-Yes answer sets it back to false.
     */
    private Boolean isConfirmUnaudit = Boolean.FALSE;

    @Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
        BasedataEdit taxationsys =  this.getControl("taxationsys");
        taxationsys.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Only the presence of the custom parameter matters; its value is ignored and the model
        // flag is set to true.
        if (customParams.get("checkisopenbyworkflow") != null) {
            this.getModel().setValue("checkisopenbyworkflow", true);
        }
        String parameterValue = ItpSystemParameterBussiness.getJtsdshjsbd(getCurrentOrgId());
        // On a new bill the org may still be empty, in which case getCurrentOrgId passes -1 to the
        // parameter lookup.
        if ("tsbd".equalsIgnoreCase(parameterValue)) {
            this.getView().setVisible(Boolean.FALSE, "comparisontype");
        }
        // The number is built even with empty fields; missing dates are passed as empty strings.
        setBillNumber();
    }

    /**
     * Org choices are limited to the taxpayer orgs the user holds permission for, applied to the
     * tree filter. Tax system choices are limited to enabled, valid records.
     */
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        ListShowParameter formShowParameter = (ListShowParameter)evt.getFormShowParameter();
        QFilter qFilter = null;
        if ("org".equalsIgnoreCase(name)) {
            List<Long> isTaxpayerOrg = ItpTaxOrgCommonBusiness.queryTaxcMainOrgIdByIsTaxpayerWithPerm();
            qFilter = new QFilter("id", "in", isTaxpayerOrg);
            formShowParameter.getTreeFilterParameter().getQFilters().add(qFilter);
        } else if ("taxationsys".equalsIgnoreCase(name)) {
            qFilter = new QFilter("enable", "=", Boolean.TRUE);
            List<Long> validTaxationsys = ItpTaxationsysCommonBusiness.queryValidTaxationsys();
            qFilter.and("id", "in", validTaxationsys);
        }
        // Runs for every picker. For a property other than org or taxationsys, qFilter is still
        // null, so the list filter is set to null.
        formShowParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * Flow: ignore irrelevant events, validate an org change, refresh the period fields, stop
     * unless all header values are present, then pin the period end to the year end. Finally check
     * the comparison type, choose a default one, rebuild the number and load report data.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String appid = this.getView().getFormShowParameter().getFormConfig().getAppId();
        ChangeData[] changeData = e.getChangeSet();
        if (appid == null || changeData == null || changeData.length == 0) {
            return;
        }
        String name = e.getProperty().getName();
        if (!containsPropertychangeFields.contains(name)) {
            return;
        }
        // 清空时恢复原值
        Object newValue = changeData[0].getNewValue();
        // Writing straight to the data entity raises no property-changed event, so clearing a
        // filled field silently restores its old value.
        if (newValue == null && null != changeData[0].getOldValue()) {
            this.getModel().getDataEntity().set(name, changeData[0].getOldValue());
            return;
        }

        Long orgId = getCurrentOrgId();
        Long taxationsysId = getCurrentTaxSysId();
        Date skssqq = getCurrentSkssqq();
        Date skssqz = getCurrentSkssqz();
        String ztType = getCurrentZtType();
        String comparisontype = getCurrentComparisontype();
        // Missing ids (-1 from the getters) become 0 so the checks below can compare against 0.
        orgId = ObjectUtils.isEmpty(orgId) || -1L == orgId ? 0L : orgId;
        taxationsysId = ObjectUtils.isEmpty(taxationsysId) || -1L == taxationsysId ? 0L : taxationsysId;

        // The isChange cache lets the org check run once per user change. When the check rejects
        // the org, the old org is put back on the data entity, which raises no event, so the flag
        // stays "false" and the next org the user picks is checked too.
        boolean flag = ObjectUtils.isEmpty(this.getPageCache().get("isChange")) || "false".equals(this.getPageCache().get("isChange"));
        this.getPageCache().put("isChange", "false");
        boolean isAdjustDate = true;
        // The org check runs only for a change of the org field and only while the isChange cache
        // allows it.
        if ("org".equalsIgnoreCase(name) && flag) {
            boolean checkResult = ItpTaxOrgCommonBusiness.check(this.getView(), String.valueOf(orgId), "itp", TaxAppEnum.getEnumInstanceByAppid("itp").getCategoryCode());
            if (!checkResult) {
                this.getPageCache().put("isChange", "false");
            } else {
                // When the check returns true, the previous org is written back and the view
                // refreshed. Nothing further runs for this change.
                this.getModel().getDataEntity().set("org", changeData[0].getOldValue());
                this.getView().updateView(ORG_SEL);
                return;
            }
        } else if ("skssqq".equals(name) || "skssqz".equals(name)) {
            isAdjustDate = false;
        }
        this.getView().updateView("skssqq");
        this.getView().updateView("skssqz");

        // orgId is 0 here whenever the getter returned -1, so an empty org stops processing with
        // an error.
        if (0L == orgId) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织。", "ItpDeclarationEditMultiNewPlugin_8", "taxc-itp"));
            return;
        }
        // Until tax system, both period dates and account set type are all filled, the method
        // returns without any message.
        if (0L == taxationsysId || ObjectUtils.isEmpty(skssqq) || ObjectUtils.isEmpty(skssqz)
                || ObjectUtils.isEmpty(ztType)) {
            return;
        }
        // The cache holds "false" only while the period end is being set below, so a change event
        // raised during that write returns here.
        if (!ObjectUtils.isEmpty(this.getPageCache().get("isPeriodChange"))
                && "false".equals(this.getPageCache().get("isPeriodChange"))) {
            return;
        }
        // The period end is always replaced by the last day of the start date's year, whatever end
        // the user entered.
        Date lastDateOfYear = DateUtils.getLastDateOfYear(skssqq);
        //避免修改所属期止时再次进入本段逻辑
        this.getPageCache().put("isPeriodChange", "false");
        this.getModel().getDataEntity().set("skssqz", lastDateOfYear);
        this.getPageCache().put("isPeriodChange", null);
        this.getView().updateView(ORG_SEL);
        this.getView().updateView("taxationsys");
        this.getView().updateView("skssqq");
        this.getView().updateView("skssqz");

        // Both dates are re-read because the period end was overwritten above.
        skssqq = getCurrentSkssqq();
        skssqz = getCurrentSkssqz();

        // Only an hjbd comparison can fail here, when no audited sdbd bill exists; the helper
        // shows the error itself.
        if (!verifyComparisonTypeValue(comparisontype)) {
            return;
        }
        // The return value is ignored. This may call setValue on comparisontype, which fires
        // propertyChanged again for that field.
        setDefaultComparisonType();

        if (ObjectUtils.isEmpty(skssqq) || ObjectUtils.isEmpty(skssqz)) {
            return;
        }
        setBillNumber();
        // The final argument asks for a refresh only when no comparison draft yet exists for the
        // current header values.
        this.getUnifiedDeclareReportEditHelper().loadData(orgId, skssqq, skssqz, true, isNeedRefresh());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        long orgId = getCurrentOrgId();
        if (ObjectUtils.isEmpty(orgId)) {
            return;
        }
        // The license check runs with the current org before any operation-specific handling.
        ItpLicenseCheckBusiness.orgLicenseCheck(orgId);
        beforeDoOperationLicensed(args);
    }

    /**
     * The part of beforeDoOperation that runs once the org's license is confirmed.
     */
    private void beforeDoOperationLicensed(BeforeDoOperationEventArgs args) {
        // The operate key is taken only from Donothing or FormOperate sources; any other source
        // leaves it null and nothing below applies.
        String key = null;
        if (args.getSource() instanceof Donothing) {
            key = ((Donothing) args.getSource()).getOperateKey();
        } else if (args.getSource() instanceof FormOperate) {
            key = ((FormOperate) args.getSource()).getOperateKey();
        }
        if ("unaudit".equals(key)) {
            // Skipped on the pass reinvoked after a Yes answer, so the confirmation is shown at
            // most once per attempt.
            if (!isConfirmUnaudit) {
                //第一步
                DynamicObject auditedDeclareThanDraft = getAuditedDeclareThanDraft();
                if (!ObjectUtils.isEmpty(auditedDeclareThanDraft)
                        && !ObjectUtils.isEmpty(auditedDeclareThanDraft.getDynamicObjectCollection("entryentity"))) {
                    // Only the first entry row's isadjuest value decides whether the bill counts
                    // as calibrated.
                    String isadjuest = auditedDeclareThanDraft.getDynamicObjectCollection("entryentity").get(0).getString("isadjuest");
                    if ("yes".equals(isadjuest)) {
                        // The current unaudit is cancelled. confirmCallBack reinvokes it after a
                        // Yes answer.
                        args.setCancel(true);

                        //第二步
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRM_UNAUDIT_KEY, this);
                        this.getView().showConfirm(ResManager.loadKDString("当前比对底稿已完成校准计提操作，反审核后校准状态将重置为未校准。" +
                                        "计提底稿的已校准数据不会被回退，重新审核后需在计提底稿上再次进行校准年初数操作。确认要反审核吗？",
                                "ItpAccrualDeclareThanMultiNewPlugin_1", "taxc-itp"), MessageBoxOptions.OKCancel,
                                confirmCallBacks);
                        return;
                    }
                }

            }

            // In sdbd mode an unaudit is refused while an hjbd comparison exists for the same org,
            // tax system, account set type, period and template type. The message includes the
            // current bill number.
            if ("sdbd".equals(getCurrentComparisontype())
                    && ItpJtThanDraftBussiness.isExists(getCurrentOrgId(), getCurrentTaxSysId(),  getCurrentZtType(),
                    getCurrentSkssqq(), getCurrentSkssqz(), getTemplateType(),
                    Collections.singletonList("hjbd"))) {
                getView().showErrorNotification(String.format(ResManager.loadKDString("%1$s:计提与审定数、汇缴数比对参数设置分开比对时，请先删除汇缴比对类型比对表。",
                        "AccrualDeclareThanMultiPlugin_8", "taxc-itp", new Object[0]),
                        getModel().getValue("number")));
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (CONFIRM_UNAUDIT_KEY.equals(e.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(e.getResult())) {
                isConfirmUnaudit = Boolean.TRUE;
                // The reinvoked unaudit passes through beforeDoOperation again. It skips the
                // calibration prompt but still runs the sdbd/hjbd check.
                getView().invokeOperation("unaudit");
            } else {
                isConfirmUnaudit = Boolean.FALSE;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // With no org, the method returns before the superclass afterDoOperation is called.
        if (ObjectUtils.isEmpty(getCurrentOrgId())) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择税务组织。", "AccrualDeclareThanMultiPlugin_11", "taxc-itp"));
            return;
        }
        String key = afterDoOperationEventArgs.getOperateKey();
        // A missing operation result counts as failure.
        Boolean isSuccess = Optional.ofNullable(afterDoOperationEventArgs.getOperationResult()).map(s-> s.isSuccess()).orElseGet(()->false);
        //反审核成功
        if (isSuccess && "unaudit".equals(key)) {
            // After a successful unaudit, the list bill with the same billno is loaded. Each entry
            // row gets isadjuest "no" and a null adjuestdate, then the bill is saved.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("itp_accrualdec_than_list",
                    new QFilter[]{new QFilter("billno", "=", getCurrentNumber())});
            if (dynamicObject != null) {
                DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
                if (entryentity!=null && !entryentity.isEmpty()) {
                    entryentity.forEach(s -> {
                        s.set("isadjuest", "no");
                        s.set("adjuestdate", null);
                    });
                }
                SaveServiceHelper.update(dynamicObject);
            }
        }
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    /**
     * Loads the draft matching every current header value, including template type and current
     * comparison type.
     */
    private DynamicObject getAuditedDeclareThanDraft() {
        return ItpJtThanDraftBussiness.loadSingle(getCurrentOrgId(), getCurrentTaxSysId(),  getCurrentZtType(),
                getCurrentSkssqq(), getCurrentSkssqz(), getTemplateType(),
                Collections.singletonList(getCurrentComparisontype()));
    }

    /**
     * Reload data only when no draft matches the current header values and comparison type.
     */
    private boolean isNeedRefresh() {
        return !ItpJtThanDraftBussiness.isExists(getCurrentOrgId(), getCurrentTaxSysId(),  getCurrentZtType(),
                getCurrentSkssqq(), getCurrentSkssqz(), getTemplateType(),
                Collections.singletonList(getCurrentComparisontype()));
    }

    /**
     * Example: under "tsbd" with comparison type "sdbd", if no declare row has that type, it
     * becomes "sdhjbd". Under "fkbd" with "hjbd" and no "sdbd" row, it becomes "sdbd". Returns
     * true only when it set a value.
     */
    private boolean setDefaultComparisonType() {
        String paramValue = ItpSystemParameterBussiness.getJtsdshjsbd(getCurrentOrgId());
        // The comparison type field is shown only when the parameter is "fkbd" and hidden
        // otherwise.
        this.getView().setVisible("fkbd".equalsIgnoreCase(paramValue), new String[]{"comparisontype"});
        QFilter filter = new QFilter("org", "=", getCurrentOrgId())
                .and("skssqq", "=", getCurrentSkssqq())
                .and("skssqz", "=", getCurrentSkssqz())
                .and("accountsettype", "=", getCurrentZtType())
                .and("templatetype", "=", this.getTemplateType())
                .and("taxsystem", "=", getCurrentTaxSysId());
        // True when fkbd is set and the type is neither sdbd nor hjbd, or tsbd is set and the type
        // is not sdhjbd. Any other parameter value gives false.
        Boolean checkResult = ("fkbd".equalsIgnoreCase(paramValue)
            && Stream.of("sdbd", "hjbd")
                .noneMatch(p->p.equalsIgnoreCase(getCurrentComparisontype())))
            || ("tsbd".equalsIgnoreCase(paramValue)
                && !"sdhjbd".equalsIgnoreCase(getCurrentComparisontype()));
        if (checkResult
                && !QueryServiceHelper.exists(MultiTableEnum.TSD001.getDeclareMainTable(), new QFilter[]{filter,
                new QFilter("comparisontype", "=", getCurrentComparisontype())})) {
            String defaultComparisonTypeValue =  "tsbd".equalsIgnoreCase(paramValue)
                    ? "sdhjbd"
                    : ("fkbd".equalsIgnoreCase(paramValue)
                    ? "sdbd"
                    : "");
                getModel().setValue("comparisontype", defaultComparisonTypeValue);
            return true;
        }
        if ("fkbd".equalsIgnoreCase(paramValue)
                && "hjbd".equalsIgnoreCase(getCurrentComparisontype())
                && !QueryServiceHelper.exists(MultiTableEnum.TSD001.getDeclareMainTable(), new QFilter[]{filter,
                new QFilter("comparisontype", "=", "sdbd")})) {
            getModel().setValue("comparisontype", "sdbd");
            return true;
        }
        return false;
    }

    @Override
    public boolean beforeSave() {
        String number = getCurrentNumber();
        Long orgId = getCurrentOrgId();
        // When the org is not among the orgs permitted for this permission id, the save is refused
        // without a message.
        List<Long> allPermOrgs = ItpTaxOrgCommonBusiness.getAllPermOrgs(this.getView(), "4715a0df000000ac");
        if (!allPermOrgs.contains(orgId)) {
            return false;
        }
        Long taxsystem = getCurrentTaxSysId();
        Date skssq = getCurrentSkssqq();
        Date skssz = getCurrentSkssqz();
        String zt = getCurrentZtType();
        String comparisonType = getCurrentComparisontype();
        // 不允许同一个组织下存在同一期间同一比对类型不同征收制度(税收制度不同)的情况
        DynamicObject obj = ItpJtThanDraftBussiness.loadSingle(orgId, null, zt,
                skssq, skssz, this.getTemplateType(), Collections.singletonList(comparisonType));
        // Both sides unbox to long, so this compares id values. A match found under a different
        // tax system blocks the save.
        if (obj != null && taxsystem != obj.getLong("taxsystem.id")) {
            this.getView().showErrorNotification(ResManager.loadKDString("同一个组织同一比对年度同一比对类型下只能有一个税收制度。",
                    "AccrualDeclareThanMultiPlugin_9", "taxc-itp"));
            return false;
        }

        // 保存时判断是不是当前组织正在更改（本身修改的时候应该允许保存）
        // A bill that already has this number may be saved only when its org, tax system, period
        // and account set type are unchanged. The overlap check runs only when no bill has this
        // number yet.
        DynamicObject dynamicObject = ItpJtThanDraftBussiness.loadSingleByNumber(number);
        if (dynamicObject != null) {
            long orgid = dynamicObject.getLong("org.id");
            long taxsystemId = dynamicObject.getLong("taxsystem.id");
            Date skssqq = dynamicObject.getDate("skssqq");
            Date skssqz = dynamicObject.getDate("skssqz");
            String accountsettype = dynamicObject.getString("accountsettype");
            // Any difference in org, tax system, either date or account set type (compared
            // case-insensitively) rejects the save as a duplicate number.
            if (orgId != orgid || taxsystem != taxsystemId || !skssq.equals(skssqq) || !skssz.equals(skssqz)
                    || !zt.equalsIgnoreCase(accountsettype)) {
                this.getView().showErrorNotification(ResManager.loadKDString("编号已存在。", "AccrualDeclareThanMultiPlugin_3", "taxc-itp"));
                return false;
            }
        } else {
            boolean intersection = ItpJtThanDraftBussiness.isAnIntersection(orgId, taxsystem, skssq, skssz, zt,
                    getTemplateType(), Collections.singletonList(comparisonType));

            if (intersection) {
                this.getView().showTipNotification(String.format(ResManager
                        .loadKDString("计提与申报比对的比对年度不允许存在交集。", "AccrualDeclareThanMultiPlugin_4", "taxc-itp")));
                return false;
            }
        }

        // sdbd or hjbd conflicts with an existing sdhjbd bill, and sdhjbd conflicts with sdbd or
        // hjbd. For any other type the list stays empty. The current number is passed along to the
        // existence check.
        List<String> comparisonTypes = Stream.of("sdbd", "hjbd")
                .collect(Collectors.toList());
        List<String> comparisonTypeList = new ArrayList<>(2);
        if (comparisonTypes.contains(comparisonType)) {
            // 比对类型为审定比对、汇缴比对
            comparisonTypeList.add("sdhjbd");
        } else if ("sdhjbd".equalsIgnoreCase(comparisonType)) {
            comparisonTypeList.add("sdbd");
            comparisonTypeList.add("hjbd");
        }

        if (ItpJtThanDraftBussiness.isExists(orgId, taxsystem, zt, skssq, skssz, this.getTemplateType(),
                comparisonTypeList, number)) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前组织已存在计提与申报比对表，不能重复生成。",
                    "AccrualDeclareThanMultiPlugin_10", "taxc-itp"));
            return false;
        }
        if (!verifyComparisonTypeValue(comparisonType)) {
            return false;
        }
        // All local checks passed, so the adapter interface's default beforeSave decides the final
        // result.
        return UnifiedDeclareReportEditAdapter.super.beforeSave();
    }

    /**
     * 汇缴比对类型需已存在已审核的审定比对类型比对表
     */
    private boolean verifyComparisonTypeValue(String comparisonType) {
        // Only hjbd has a prerequisite: an sdbd bill for the same header values with status "C".
        // Every other type passes.
        if ("hjbd".equalsIgnoreCase(comparisonType)) {
            DynamicObject object = ItpJtThanDraftBussiness.loadSingle(getCurrentOrgId(), getCurrentTaxSysId(),
                    getCurrentZtType(), getCurrentSkssqq(), getCurrentSkssqz(), this.getTemplateType(),
                    Collections.singletonList("sdbd"), "C");
            if (object == null) {
                getView().showErrorNotification(ResManager.loadKDString(
                        "计提与审定数、汇缴数比对参数设置分开比对时，请先生成已审核状态的审定比对类型比对表。",
                        "AccrualDeclareThanMultiPlugin_12", "taxc-itp", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * The number is built from org id, tax system id, template type, account set type, comparison
     * type and the formatted dates. Missing ids appear as -1.
     */
    public void setBillNumber() {
        String cnumber = ItpJtThanEncodingBussiness.createBillNumber(getCurrentOrgId().toString(),
                getCurrentTaxSysId().toString(), this.getTemplateType(), getCurrentZtType(), getCurrentComparisontype(),
                ObjectUtils.isEmpty(getCurrentSkssqq()) ? "" : DateUtils.format(getCurrentSkssqq()),
                ObjectUtils.isEmpty(getCurrentSkssqz()) ? "" : DateUtils.format(getCurrentSkssqz()));
        // Resetting the changed flag keeps the regenerated number from marking the form as edited.
        getModel().setValue("number", cnumber);
        // 设置不改变
        getModel().setDataChanged(false);
    }

    public UnifiedDeclareReportEditService getUnifiedDeclareReportEditService() {
        // A service is fetched from the factory for the current view on every call.
        return UnifiedDeclareReportEditFactory.getInstance(this.getView());
    }

    public UnifiedDeclareReportEditHelper getUnifiedDeclareReportEditHelper() {
        // Each call builds a new helper bound to the current view.
        return new UnifiedDeclareReportEditHelper(this.getView());
    }

    public String getTemplateType() {
        // The template type comes from the edit service, so each call goes through the factory
        // again.
        return getUnifiedDeclareReportEditService().getTemplateType();
    }

    public String getCurrentNumber() {
        return this.getModel().getDataEntity().getString("number");
    }

    public Long getCurrentOrgId() {
        // An empty org id is reported as -1, which propertyChanged maps to 0.
        Long orgId = this.getModel().getDataEntity().getLong("org.id");
        if (ObjectUtils.isEmpty(orgId)) {
            return -1L;
        }
        return orgId;
    }

    public Long getCurrentTaxSysId() {
        // Same convention as the org getter: an empty tax system id becomes -1.
        Long taxationsysId = this.getModel().getDataEntity().getLong("taxationsys.id");
        if (ObjectUtils.isEmpty(taxationsysId)) {
            return -1L;
        }
        return taxationsysId;
    }

    public Date getCurrentSkssqq() {
        return this.getModel().getDataEntity().getDate("skssqq");
    }

    public Date getCurrentSkssqz() {
        return this.getModel().getDataEntity().getDate("skssqz");
    }

    public String getCurrentZtType() {
        // Queries match this value against the accountsettype field of stored bills.
        return this.getModel().getDataEntity().getString("zt_type");
    }

    public String getCurrentComparisontype() {
        return this.getModel().getDataEntity().getString("comparisontype");
    }
}
